/*
 * Keeps the terminal's settings in plain fields backed by an Android SharedPreferences store. The
 * constructor first rewrites older stored keys (migrate), then loads every field from the store,
 * using defaults and range checks where values are missing or bad (refresh). Getters and setters
 * touch only the in-memory fields; nothing reaches the store until save(), which writes every
 * field in one commit. Calling refresh() after unsaved setter calls discards them, and getUdid()
 * and resetToDefaults() call save() themselves, so they also persist any other pending changes.
 */
package com.welrinix.ifterminal;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class Preferences {

	/**
	 * Number of random bytes in a generated UDID; each byte becomes two hex characters, so the id
	 * is 40 characters long.
	 */
	static final int UDID_LENGTH = 20;

	/**
	 * Storage key names in SharedPreferences. Changing a value here orphans whatever was stored
	 * under the old name, so those settings would load as defaults.
	 */
	public static final class Keys {

		public static final String ACCOUNT_EMAIL = "AccountEmail";
		public static final String ACCEPT_TIPS = "AcceptTips";
		public static final String DEVICE_NAME = "DeviceName";
		public static final String GEOLOCATION = "Geolocation";
		public static final String GATEWAY_TYPE = "GatewayType";
		public static final String GATEWAY_LOGIN = "GatewayLogin";
		public static final String GATEWAY_PASSWORD = "GatewayPassword";
		public static final String GATEWAY_PASSWORD2 = "GatewayPassword2";
		public static final String GATEWAY_PASSWORD3 = "GatewayPassword3";
		public static final String GATEWAY_CURRENCY = "GatewayCurrency";
		public static final String GPS_TAX_RATE = "GpsTaxRate";
		public static final String GPS_TAX_RATE_DISTANCE = "GpsTaxRateDistance";
		public static final String GPS_TAX_RATE_LATITUDE = "GpsTaxRateLatitude";
		public static final String GPS_TAX_RATE_LOC_ACCURACY = "GpsTaxRateLocAccuracy";
		public static final String GPS_TAX_RATE_LONGITUDE = "GpsTaxRateLongitude";
		public static final String GPS_TAX_RATE_TIMEOUT = "GpsTaxRateTimeout";
		public static final String GPS_TAX_RATE_TIMESTAMP = "GpsTaxRateTimestamp";
		public static final String LARGE_TIP = "LargeTip";
		public static final String MEDIUM_TIP = "MediumTip";
		public static final String MERCHANT_NAME = "MerchantName";
		public static final String REQUIRE_SIGNATURE = "RequireSignature";
		public static final String SUPPORTED_GATEWAYS = "SupportedGateways";
		public static final String TAX_ENABLED = "TaxEnabled";
		public static final String TAX_RATE = "TaxRate";
		public static final String TEST_MODE = "TestMode";
		public static final String SMALL_TIP = "SmallTip";
		public static final String UDID = "UDID";
		public static final String USE_LOCATION_SALES_TAX = "UseLocationSalesTax";
		public static final String STAR_PRINTER_AUTO_PRINT = "StarPrinterAutoPrint";
		public static final String STAR_PRINTER_CUTTER = "StarPrinterCutter";
		public static final String STAR_PRINTER_DUP_RECEIPT = "StarPrinterDupReceipt";
		public static final String STAR_PRINTER_MODEL = "StarPrinterModel";
		public static final String STAR_PRINTER_PAPER_SIZE = "StarPrinterPaperSize";
		public static final String STAR_PRINTER_PORTABLE = "StarPrinterPortable";
		public static final String STAR_PRINTER_PORT_NAME = "StarPrinterPortName";
		public static final String STAR_PRINTER_SIG_BOX = "StarPrinterSigBox";
		public static final String READER_MODEL = "ReaderModel";
		public static final String READER_SERIAL = "ReaderSerial";

		public static final String LAST_REVIEW_DATE = "LastReviewDate";
		public static final String LAST_REVIEW_VERSION = "LastReviewVersion";
		public static final String REVIEW_SOLICIT_COUNT = "ReviewSolicitCount";
		public static final String REVIEW_SOLICIT_VERSION = "ReviewSolicitVersion";

		/**
		 * Read only by migrate(); the strings must match the stored keys exactly, spelling
		 * included, or the migration never fires.
		 */
		public static final String OLD_TAX_MODE = "TaxMode";
		public static final String OLD_GPS_TAX_RATE_LATITUDE = "GpsTaxRateLattidue";
	}

	/**
	 * Fallback values used by refresh, resetToDefaults and the parsers. The resource-backed ones
	 * are evaluated once, when this class is first loaded.
	 */
	public static final class Defaults {
		public static final int STAR_PRINTER_PAPER_SIZE = 2;
		public static final boolean STAR_PRINTER_CUTTER = true;

		public static final boolean ACCEPT_TIPS = Utils.getBool(R.bool.accept_tips);
		public static final boolean GEOLOCATION = Utils.getBool(R.bool.geolocation);
		public static final boolean REQUIRE_SIGNATURE = Utils.getBool(R.bool.require_signature);
		public static final boolean TAX_ENABLED = Utils.getBool(R.bool.tax_enabled);
		public static final boolean TEST_MODE = Utils.getBool(R.bool.test_mode);
		public static final boolean USE_LOCATION_SALES_TAX = Utils.getBool(R.bool.use_location_sales_tax);

		public static final int LARGE_TIP = Utils.getInteger(R.integer.large_tip);
		public static final int MEDIUM_TIP = Utils.getInteger(R.integer.medium_tip);
		public static final int SMALL_TIP = Utils.getInteger(R.integer.small_tip);
		/**
		 * Inclusive bounds checked by getTip; a stored tip outside them loads as that tip's
		 * default.
		 */
		public static final int MIN_TIP = Utils.getInteger(R.integer.min_tip);
		public static final int MAX_TIP = Utils.getInteger(R.integer.max_tip);

		public static final String GATEWAY_CURRENCY = Utils.getString(R.string.default_currency);
		public static final String GATEWAY_TYPE = Utils.getString(R.string.default_gateway);

		public static final BigDecimal TAX_RATE = BigDecimal.ZERO;
		/**
		 * Inclusive bounds checked by getTax. 99.999 is also the largest value the parser's
		 * pattern can accept: two integer digits and three decimals.
		 */
		public static final BigDecimal MIN_TAX = BigDecimal.ZERO;
		public static final BigDecimal MAX_TAX = new BigDecimal("99.999");
		public static final int GPS_TAX_RATE_DISTANCE = Utils.getInteger(R.integer.gps_tax_rate_distance);
		public static final int GPS_TAX_RATE_TIMEOUT = Utils.getInteger(R.integer.gps_tax_rate_timeout);

		/**
		 * Holds the same list instance as Gateway.SUPPORTED_GATEWAYS, not a copy.
		 */
		public static final List<String> SUPPORTED_GATEWAYS = Gateway.SUPPORTED_GATEWAYS;

		public static final boolean STAR_PRINTER_AUTO_PRINT = Utils.getBool(R.bool.star_printer_auto_print);
		public static final boolean STAR_PRINTER_DUP_RECEIPT = Utils.getBool(R.bool.star_printer_dup_receipt);
		public static final boolean STAR_PRINTER_SIG_BOX = Utils.getBool(R.bool.star_printer_sig_box);
	}

	/**
	 * Backing store. The fields below are an in-memory copy that is only as current as the last
	 * refresh() or save().
	 */
	protected SharedPreferences _prefs;
	String _accountEmail;
	boolean _acceptTips;
	String _deviceName;
	String _gatewayCurrency;
	String _gatewayLogin;
	String _gatewayPassword;
	String _gatewayPassword2;
	String _gatewayPassword3;
	String _gatewayType;
	boolean _geolocation;
	BigDecimal _gpsTaxRate;
	int _gpsTaxRateDistance;
	double _gpsTaxRateLatitude;
	float _gpsTaxRateLocAccuracy;
	double _gpsTaxRateLongitude;
	int _gpsTaxRateTimeout;
	Date _gpsTaxRateTimestamp;

	int _largeTip;
	int _mediumTip;
	String _merchantName;
	boolean _requireSignature;

	List<String> _supportedGateways;
	int _smallTip;
	boolean _taxEnabled;
	BigDecimal _taxRate;

	boolean _testMode;
	String _udid;
	boolean _useLocationSalesTax;

	boolean _starPrinterAutoPrint;
	boolean _starPrinterCutter;
	String _starPrinterModel;
	boolean _starPrinterDupReceipt;

	boolean _starPrinterPortable;
	String _starPrinterPortName;
	boolean _starPrinterSigBox;
	int _starPrinterPaperSize;
	String _readerModel;
	String _readerSerial;
	Date _lastReviewDate;
	String _lastReviewVersion;
	int _reviewSolicitCount;
	String _reviewSolicitVersion;

	/**
	 * Validate.notNull throws on a null store. migrate() must run before refresh() so that keys it
	 * converts are read in their new form.
	 */
	public Preferences(final SharedPreferences prefs) {
		_prefs = Validate.notNull(prefs);
		migrate();
		refresh();
	}

	public SharedPreferences getSharedPrefs() {
		return _prefs;
	}

	public String getAccountEmail() {
		return _accountEmail;
	}

	public void setAccountEmail(final String value) {
		_accountEmail = value;
	}

	public String getDeviceName() {
		return _deviceName;
	}

	public void setDeviceName(final String value) {
		_deviceName = value;
	}

	public boolean getGeolocation() {
		return _geolocation;
	}

	public void setGeolocation(final boolean value) {
		_geolocation = value;
	}

	public String getMerchantName() {
		return _merchantName;
	}

	public void setMerchantName(final String value) {
		_merchantName = value;
	}

	public boolean getRequireSignature() {
		return _requireSignature;
	}

	public void setRequireSignature(final boolean value) {
		_requireSignature = value;
	}

	/**
	 * Will get udid if already present, create a new one if not.
	 */
	@SuppressLint("TrulyRandom")
	public String getUdid() {
		// Generates the id on first use and persists it at once. save() writes every field, not
		// just the UDID, so any pending setter changes are stored too.
		String uid;
		if (!StringUtils.isEmpty(_udid)) {
			uid = _udid;
		} else {
			if (StringUtils.isEmpty(_udid)) {
				final SecureRandom random = new SecureRandom();
				final byte bytes[] = new byte[UDID_LENGTH];
				random.nextBytes(bytes);
				final StringBuilder sb = new StringBuilder(bytes.length * 2);
				for (final byte b : bytes) {
					// %02x on a byte prints its unsigned value in two digits: -1 becomes "ff" and
					// 10 becomes "0a", so 20 bytes always give 40 characters.
					sb.append(String.format("%02x", b));
				}
				_udid = sb.toString();
			}
			save();
			uid = _udid;
		}
		return uid;
	}

	public String getGatewayCurrency() {
		return _gatewayCurrency;
	}

	public void setGatewayCurrency(final String value) {
		// Only null falls back to the default currency; an empty string is stored as given.
		_gatewayCurrency = (value == null) ? Defaults.GATEWAY_CURRENCY : value;
	}

	public String getGatewayLogin() {
		return _gatewayLogin;
	}

	public void setGatewayLogin(final String value) {
		_gatewayLogin = value;
	}

	public String getGatewayPassword() {
		return _gatewayPassword;
	}

	public void setGatewayPassword(final String value) {
		_gatewayPassword = value;
	}

	public String getGatewayPassword2() {
		return _gatewayPassword2;
	}

	public void setGatewayPassword2(final String value) {
		_gatewayPassword2 = value;
	}

	public String getGatewayPassword3() {
		return _gatewayPassword3;
	}

	public void setGatewayPassword3(final String value) {
		_gatewayPassword3 = value;
	}

	public String getGatewayType() {
		return _gatewayType;
	}

	public void setGatewayType(final String value) {
		_gatewayType = value;
	}

	public List<String> getSupportedGateways() {
		return _supportedGateways;
	}

	public void setSupportedGateways(final List<String> supportedGateways) {
		// A null or empty list is replaced by the default list. A non-empty list is kept by
		// reference, and save() later joins it with commas.
		if (supportedGateways == null || supportedGateways.size() == 0) {
			_supportedGateways = Defaults.SUPPORTED_GATEWAYS;
		} else {
			_supportedGateways = supportedGateways;
		}
	}

	public boolean getTestMode() {
		return _testMode;
	}

	public void setTestMode(final boolean value) {
		_testMode = value;
	}

	public int getGpsTaxRateDistance() {
		return _gpsTaxRateDistance;
	}

	public void setGpsTaxRateDistance(final int value) {
		_gpsTaxRateDistance = value;
	}

	public BigDecimal getGpsTaxRate() {
		return _gpsTaxRate;
	}

	public double getGpsTaxRateLatitude() {
		return _gpsTaxRateLatitude;
	}

	public float getGpsTaxRateLocAccuracy() {
		return _gpsTaxRateLocAccuracy;
	}

	public double getGpsTaxRateLongitude() {
		return _gpsTaxRateLongitude;
	}

	public int getGpsTaxRateTimeout() {
		return _gpsTaxRateTimeout;
	}

	public void setGpsTaxRateTimeout(final int value) {
		_gpsTaxRateTimeout = value;
	}

	public Date getGpsTaxRateTimestamp() {
		return _gpsTaxRateTimestamp;
	}

	/**
	 * Records a new location-based rate and stamps it with the current time. Like the setters,
	 * this stays in memory until save().
	 */
	public void updateGpsTaxRate(final BigDecimal taxRate, final double lat, final double lon, final float locAccuracy) {
		_gpsTaxRate = taxRate;
		_gpsTaxRateLatitude = lat;
		_gpsTaxRateLongitude = lon;
		_gpsTaxRateLocAccuracy = locAccuracy;
		_gpsTaxRateTimestamp = new Date();
	}

	public boolean getTaxEnabled() {
		return _taxEnabled;
	}

	public void setTaxEnabled(final boolean value) {
		_taxEnabled = value;
	}

	public Tax.Mode getTaxMode() {
		// Tax off wins over everything else. Enabled with location tax gives GPS, enabled without
		// it gives FIXED, and disabled gives OFF whatever _useLocationSalesTax holds.
		return (_taxEnabled) ? ((_useLocationSalesTax) ? Tax.Mode.GPS : Tax.Mode.FIXED) : Tax.Mode.OFF;
	}

	public BigDecimal getTaxRate() {
		return _taxRate;
	}

	public void setTaxRate(final BigDecimal value) {
		_taxRate = value;
	}

	public boolean getUseLocationSalesTax() {
		return _useLocationSalesTax;
	}

	public void setUseLocationSalesTax(final boolean value) {
		_useLocationSalesTax = value;
	}

	public boolean getAcceptTips() {
		return _acceptTips;
	}

	public void setAcceptTips(final boolean value) {
		_acceptTips = value;
	}

	public int getLargeTip() {
		return _largeTip;
	}

	public void setLargeTip(final int value) {
		_largeTip = value;
	}

	public int getMediumTip() {
		return _mediumTip;
	}

	public void setMediumTip(final int value) {
		_mediumTip = value;
	}

	public int getSmallTip() {
		return _smallTip;
	}

	public void setSmallTip(final int value) {
		_smallTip = value;
	}

	/**
	 * A stored 0 means "no date", matching what save() writes for null. A date at exactly the
	 * epoch would therefore read back as the default.
	 */
	private Date getDate(final String key, final Date defaultValue) {
		final long time = _prefs.getLong(key, 0);
		return (time != 0) ? new Date(time) : defaultValue;
	}

	/**
	 * Tax rates are stored as strings. A value that is missing, empty, fails the pattern or lies
	 * outside MIN_TAX..MAX_TAX yields defaultValue. Pattern failures are not logged.
	 */
	private BigDecimal getTax(final String key, final BigDecimal defaultValue) {
		final String taxString = _prefs.getString(key, null);
		BigDecimal tax = defaultValue;
		if (!StringUtils.isEmpty(taxString)) {
			// regex to limit precision
			if (Pattern.matches("^[0-9]{0,2}[.]?[0-9]{0,3}$", taxString)) {
				try {
					// Text can pass the pattern and still not be a number, for example ".". In
					// that case the constructor throws and tax keeps defaultValue, since the
					// assignment never happened.
					tax = new BigDecimal(taxString);
					if (tax.compareTo(Defaults.MIN_TAX) < 0 || tax.compareTo(Defaults.MAX_TAX) > 0) {
						tax = defaultValue;
					}
				} catch (final NumberFormatException nfe) {
					Log.e("Can't parse %s into decimal. Defaulting to %s", taxString, tax.toString());
				}
			}
		}
		return tax;
	}

	/**
	 * A missing key reads as "0", so defaultValue is used only when a stored string fails to
	 * parse, not when the key is absent. "abc" gives defaultValue; an absent key gives 0.0.
	 */
	private double getDouble(final String key, final double defaultValue) {
		final String valueString = _prefs.getString(key, "0");
		double value = defaultValue;
		try {
			value = Double.valueOf(valueString);
		} catch (final NumberFormatException nfe) {
			Log.e("Can't parse %s into double. Defaulting to %f", valueString, value);
		}
		return value;
	}

	/**
	 * Tip percentages are stored as strings. For example, "15" within MIN_TIP..MAX_TIP is kept. An
	 * out-of-range number gives defaultValue silently; non-numeric text is logged and also gives
	 * defaultValue.
	 */
	private int getTip(final String key, final int defaultValue) {
		final String percentString = _prefs.getString(key, null);
		int percent = defaultValue;
		if (!StringUtils.isEmpty(percentString)) {
			try {
				percent = Integer.parseInt(percentString);
				if (percent < Defaults.MIN_TIP || percent > Defaults.MAX_TIP) {
					percent = defaultValue;
				}
			} catch (final NumberFormatException nfe) {
				Log.e("Can't parse %s into integer. Defaulting to %d", percentString, percent);
			}
		}
		return percent;
	}

	/**
	 * Printing is considered possible once a port name is set; the model and other printer
	 * settings are not checked.
	 */
	public boolean canPrint() {
		return !StringUtils.isEmpty(_starPrinterPortName);
	}

	public boolean getStarPrinterAutoPrint() {
		return _starPrinterAutoPrint;
	}

	public void setStarPrinterAutoPrint(final boolean value) {
		_starPrinterAutoPrint = value;
	}

	public boolean getStarPrinterCutter() {
		return _starPrinterCutter;
	}

	public void setStarPrinterCutter(final boolean value) {
		_starPrinterCutter = value;
	}

	public boolean getStarPrinterDupReceipt() {
		return _starPrinterDupReceipt;
	}

	public void setStarPrinterDupReceipt(final boolean value) {
		_starPrinterDupReceipt = value;
	}

	public String getStarPrinterModel() {
		return _starPrinterModel;
	}

	public void setStarPrinterModel(final String value) {
		_starPrinterModel = value;
	}

	public int getStarPrinterPaperSize() {
		return _starPrinterPaperSize;
	}

	public void setStarPrinterPaperSize(final int value) {
		_starPrinterPaperSize = value;
	}

	public boolean getStarPrinterPortable() {
		return _starPrinterPortable;
	}

	public void setStarPrinterPortable(final boolean value) {
		_starPrinterPortable = value;
	}

	public String getStarPrinterPortName() {
		return _starPrinterPortName;
	}

	public void setStarPrinterPortName(final String value) {
		_starPrinterPortName = value;
	}

	public boolean getStarPrinterSigBox() {
		return _starPrinterSigBox;
	}

	public void setStarPrinterSigBox(final boolean value) {
		_starPrinterSigBox = value;
	}

	public String getReaderModel() {
		return _readerModel;
	}

	public void setReaderModel(final String value) {
		_readerModel = value;
	}

	public String getReaderSerial() {
		return _readerSerial;
	}

	public void setReaderSerial(final String value) {
		_readerSerial = value;
	}

	public Date getLastReviewDate() {
		return _lastReviewDate;
	}

	public void setLastReviewDate(final Date value) {
		_lastReviewDate = value;
	}

	public String getLastReviewVersion() {
		return _lastReviewVersion;
	}

	public void setLastReviewVersion(final String value) {
		_lastReviewVersion = value;
	}

	public int getReviewSolicitCount() {
		return _reviewSolicitCount;
	}

	public void setReviewSolicitCount(final int value) {
		_reviewSolicitCount = value;
	}

	public void increaseReviewSolicitCount() {
		// Changes only the in-memory count; call save() to keep it.
		_reviewSolicitCount++;
	}

	public String getReviewSolicitVersion() {
		return _reviewSolicitVersion;
	}

	public void setReviewSolicitVersion(final String value) {
		_reviewSolicitVersion = value;
	}

	/**
	 * Perform settings migrations, always need to deal with original incoming format which may be any possible past
	 * iteration.
	 */
	protected void migrate() {
		// convert to single boolean
		if (_prefs.contains(Keys.OLD_TAX_MODE)) {
			// Turns the older single tax-mode string into the TAX_ENABLED and
			// USE_LOCATION_SALES_TAX booleans, then removes the old key so this runs only once.
			boolean taxEnabled, useLocationSalesTax;
			switch (Tax.getMode(_prefs.getString(Keys.OLD_TAX_MODE, Tax.OFF))) {
			case GPS:
				// A stored GPS mode makes the constructor throw. The old key stays in place, so
				// every later construction throws again.
				throw new RuntimeException("Migration Failed. Unexpected tax mode selected: GPS");
			case FIXED:
				taxEnabled = true;
				useLocationSalesTax = false;
				break;
			// Any mode other than GPS or FIXED is migrated as OFF, with the location flag taken
			// from the defaults.
			default:
			case OFF:
				taxEnabled = false;
				useLocationSalesTax = Defaults.USE_LOCATION_SALES_TAX;
				break;
			}
			final SharedPreferences.Editor editor = _prefs.edit();
			editor.putBoolean(Keys.TAX_ENABLED, taxEnabled);
			editor.putBoolean(Keys.USE_LOCATION_SALES_TAX, useLocationSalesTax);
			editor.remove(Keys.OLD_TAX_MODE);
			// commit() writes synchronously, so the refresh() that runs next in the constructor
			// already sees the converted keys.
			editor.commit();
		}

		// fix spelling
		if (_prefs.contains(Keys.OLD_GPS_TAX_RATE_LATITUDE)) {
			// Read through getDouble, so an unparsable old value is moved across as "0.0" rather
			// than lost.
			final double lat = getDouble(Keys.OLD_GPS_TAX_RATE_LATITUDE, 0);
			final SharedPreferences.Editor editor = _prefs.edit();
			editor.putString(Keys.GPS_TAX_RATE_LATITUDE, Double.toString(lat));
			editor.remove(Keys.OLD_GPS_TAX_RATE_LATITUDE);
			editor.commit();
		}
	}

	/**
	 * Reloads every field from the store, overwriting in-memory changes that were not saved. Each
	 * key must be read with the same type save() writes it with (string, int, float, long or
	 * boolean), because SharedPreferences getters throw ClassCastException on a type mismatch.
	 */
	public void refresh() {
		_udid = _prefs.getString(Keys.UDID, null);
		_accountEmail = _prefs.getString(Keys.ACCOUNT_EMAIL, null);
		_deviceName = _prefs.getString(Keys.DEVICE_NAME, null);
		_merchantName = _prefs.getString(Keys.MERCHANT_NAME, null);
		_requireSignature = _prefs.getBoolean(Keys.REQUIRE_SIGNATURE, Defaults.REQUIRE_SIGNATURE);
		_geolocation = _prefs.getBoolean(Keys.GEOLOCATION, Defaults.GEOLOCATION);

		_gatewayCurrency = _prefs.getString(Keys.GATEWAY_CURRENCY, Defaults.GATEWAY_CURRENCY);
		_gatewayLogin = _prefs.getString(Keys.GATEWAY_LOGIN, null);
		_gatewayPassword = _prefs.getString(Keys.GATEWAY_PASSWORD, null);
		_gatewayPassword2 = _prefs.getString(Keys.GATEWAY_PASSWORD2, null);
		_gatewayPassword3 = _prefs.getString(Keys.GATEWAY_PASSWORD3, null);
		_gatewayType = _prefs.getString(Keys.GATEWAY_TYPE, Defaults.GATEWAY_TYPE);

		_testMode = _prefs.getBoolean(Keys.TEST_MODE, Defaults.TEST_MODE);

		_acceptTips = _prefs.getBoolean(Keys.ACCEPT_TIPS, Defaults.ACCEPT_TIPS);
		_largeTip = getTip(Keys.LARGE_TIP, Defaults.LARGE_TIP);
		_mediumTip = getTip(Keys.MEDIUM_TIP, Defaults.MEDIUM_TIP);
		_smallTip = getTip(Keys.SMALL_TIP, Defaults.SMALL_TIP);

		// The location-based rate goes through the same pattern and range checks as the fixed
		// rate, and falls back to zero.
		_gpsTaxRate = getTax(Keys.GPS_TAX_RATE, BigDecimal.ZERO);
		_gpsTaxRateDistance = _prefs.getInt(Keys.GPS_TAX_RATE_DISTANCE, Defaults.GPS_TAX_RATE_DISTANCE);
		_gpsTaxRateLatitude = getDouble(Keys.GPS_TAX_RATE_LATITUDE, 0f);
		// Accuracy is stored as a native float, while latitude and longitude are stored as strings
		// and parsed by getDouble.
		_gpsTaxRateLocAccuracy = _prefs.getFloat(Keys.GPS_TAX_RATE_LOC_ACCURACY, 0f);
		_gpsTaxRateLongitude = getDouble(Keys.GPS_TAX_RATE_LONGITUDE, 0f);
		_gpsTaxRateTimeout = _prefs.getInt(Keys.GPS_TAX_RATE_TIMEOUT, Defaults.GPS_TAX_RATE_TIMEOUT);
		_gpsTaxRateTimestamp = getDate(Keys.GPS_TAX_RATE_TIMESTAMP, null);

		_taxEnabled = _prefs.getBoolean(Keys.TAX_ENABLED, Defaults.TAX_ENABLED);
		_taxRate = getTax(Keys.TAX_RATE, Defaults.TAX_RATE);
		_useLocationSalesTax = _prefs.getBoolean(Keys.USE_LOCATION_SALES_TAX, Defaults.USE_LOCATION_SALES_TAX);

		_starPrinterAutoPrint = _prefs.getBoolean(Keys.STAR_PRINTER_AUTO_PRINT, Defaults.STAR_PRINTER_AUTO_PRINT);
		_starPrinterCutter = _prefs.getBoolean(Keys.STAR_PRINTER_CUTTER, Defaults.STAR_PRINTER_CUTTER);
		_starPrinterModel = _prefs.getString(Keys.STAR_PRINTER_MODEL, null);
		_starPrinterDupReceipt = _prefs.getBoolean(Keys.STAR_PRINTER_DUP_RECEIPT, Defaults.STAR_PRINTER_DUP_RECEIPT);
		// The portable flag's default is fixed here rather than taken from Defaults.
		_starPrinterPortable = _prefs.getBoolean(Keys.STAR_PRINTER_PORTABLE, false);
		_starPrinterPortName = _prefs.getString(Keys.STAR_PRINTER_PORT_NAME, null);
		_starPrinterSigBox = _prefs.getBoolean(Keys.STAR_PRINTER_SIG_BOX, Defaults.STAR_PRINTER_SIG_BOX);

		_readerModel = _prefs.getString(Keys.READER_MODEL, null);
		_readerSerial = _prefs.getString(Keys.READER_SERIAL, null);

		_lastReviewDate = getDate(Keys.LAST_REVIEW_DATE, null);
		_lastReviewVersion = _prefs.getString(Keys.LAST_REVIEW_VERSION, null);
		_reviewSolicitCount = _prefs.getInt(Keys.REVIEW_SOLICIT_COUNT, 0);
		_reviewSolicitVersion = _prefs.getString(Keys.REVIEW_SOLICIT_VERSION, null);

		// paper size is stored as a string
		final String starPrinterPaperSize = _prefs.getString(Keys.STAR_PRINTER_PAPER_SIZE, null);
		// save() always writes this as Integer.toString, so it parses. This parse has no fallback,
		// so non-numeric text under this key would throw out of refresh() and the constructor.
		if (starPrinterPaperSize != null) {
			_starPrinterPaperSize = Integer.parseInt(starPrinterPaperSize);
		} else {
			_starPrinterPaperSize = Defaults.STAR_PRINTER_PAPER_SIZE;
		}

		final String supportedGatewaysList = _prefs.getString(Keys.SUPPORTED_GATEWAYS, null);
		// The list is stored as one comma-joined string. For example, "a,b" loads as the two
		// entries a and b, while an absent or empty string loads the default list.
		if (StringUtils.isEmpty(supportedGatewaysList)) {
			_supportedGateways = Defaults.SUPPORTED_GATEWAYS;
		} else {
			// Arrays.asList returns a fixed-size list, so adding to or removing from the result
			// throws UnsupportedOperationException.
			_supportedGateways = Arrays.asList(TextUtils.split(supportedGatewaysList, ","));
		}
	}

	public void resetToDefaults() {
		resetToDefaults(true);
	}

	/**
	 * Clears the application's transaction log before resetting the fields. The UDID, supported
	 * gateways, printer cutter, paper size and portable flag are not touched, so they keep their
	 * current values after a reset.
	 */
	protected void resetToDefaults(final boolean save) {

		// clear the transaction log as well
		final TerminalApplication app = TerminalApplication.getInstance();
		app.getTransactionLog().clearAll();

		_gatewayType = Defaults.GATEWAY_TYPE;
		_gatewayLogin = null;
		_gatewayPassword = null;
		_gatewayPassword2 = null;
		_gatewayPassword3 = null;
		_gatewayCurrency = Defaults.GATEWAY_CURRENCY;
		_testMode = Defaults.TEST_MODE;

		// The float zeros widen to 0.0 in the double fields; save() then stores them as "0.0".
		_gpsTaxRate = BigDecimal.ZERO;
		_gpsTaxRateDistance = Defaults.GPS_TAX_RATE_DISTANCE;
		_gpsTaxRateLatitude = 0f;
		_gpsTaxRateLocAccuracy = 0f;
		_gpsTaxRateLongitude = 0f;
		_gpsTaxRateTimeout = Defaults.GPS_TAX_RATE_TIMEOUT;
		_gpsTaxRateTimestamp = null;

		_taxEnabled = Defaults.TAX_ENABLED;
		_taxRate = Defaults.TAX_RATE;
		_useLocationSalesTax = Defaults.USE_LOCATION_SALES_TAX;

		_acceptTips = Defaults.ACCEPT_TIPS;
		_smallTip = Defaults.SMALL_TIP;
		_mediumTip = Defaults.MEDIUM_TIP;
		_largeTip = Defaults.LARGE_TIP;

		_starPrinterModel = null;
		_starPrinterPortName = null;
		_starPrinterAutoPrint = Defaults.STAR_PRINTER_AUTO_PRINT;
		_starPrinterDupReceipt = Defaults.STAR_PRINTER_DUP_RECEIPT;
		_starPrinterSigBox = Defaults.STAR_PRINTER_SIG_BOX;
		_readerModel = null;
		_readerSerial = null;

		_lastReviewDate = null;
		_lastReviewVersion = null;
		_reviewSolicitCount = 0;
		_reviewSolicitVersion = null;

		_accountEmail = null;
		_deviceName = null;
		_merchantName = null;
		_requireSignature = Defaults.REQUIRE_SIGNATURE;
		_geolocation = Defaults.GEOLOCATION;

		if (save) {
			save();
		}
	}

	/**
	 * The lint suppression is needed because the commit happens inside the overload this method
	 * calls.
	 */
	@SuppressLint("CommitPrefEdits")
	public void save() {
		final SharedPreferences.Editor editor = _prefs.edit();
		save(editor);
	}

	/**
	 * Writes every field, so the stored state mirrors memory exactly. On Android, putString with
	 * null is equivalent to removing the key, so null strings load as their refresh() defaults.
	 */
	protected void save(final SharedPreferences.Editor prefsEditor) {
		prefsEditor.putString(Keys.UDID, _udid);
		prefsEditor.putString(Keys.ACCOUNT_EMAIL, _accountEmail);
		prefsEditor.putString(Keys.DEVICE_NAME, _deviceName);
		prefsEditor.putString(Keys.MERCHANT_NAME, _merchantName);
		prefsEditor.putBoolean(Keys.REQUIRE_SIGNATURE, _requireSignature);
		prefsEditor.putBoolean(Keys.GEOLOCATION, _geolocation);

		prefsEditor.putString(Keys.GATEWAY_CURRENCY, _gatewayCurrency);
		prefsEditor.putString(Keys.GATEWAY_LOGIN, _gatewayLogin);
		prefsEditor.putString(Keys.GATEWAY_PASSWORD, _gatewayPassword);
		prefsEditor.putString(Keys.GATEWAY_PASSWORD2, _gatewayPassword2);
		prefsEditor.putString(Keys.GATEWAY_PASSWORD3, _gatewayPassword3);
		prefsEditor.putString(Keys.GATEWAY_TYPE, _gatewayType);

		prefsEditor.putBoolean(Keys.TEST_MODE, _testMode);

		prefsEditor.putBoolean(Keys.ACCEPT_TIPS, _acceptTips);
		prefsEditor.putString(Keys.LARGE_TIP, Integer.toString(_largeTip));
		prefsEditor.putString(Keys.MEDIUM_TIP, Integer.toString(_mediumTip));
		prefsEditor.putString(Keys.SMALL_TIP, Integer.toString(_smallTip));

		// The formatted text is read back by getTax, so it must match that pattern and range;
		// otherwise the next refresh() loads the default rate instead.
		prefsEditor.putString(Keys.GPS_TAX_RATE, Money.TAX_RATE_FORMATTER.format(_gpsTaxRate));
		prefsEditor.putInt(Keys.GPS_TAX_RATE_DISTANCE, _gpsTaxRateDistance);
		prefsEditor.putString(Keys.GPS_TAX_RATE_LATITUDE, Double.toString(_gpsTaxRateLatitude));
		prefsEditor.putFloat(Keys.GPS_TAX_RATE_LOC_ACCURACY, _gpsTaxRateLocAccuracy);
		prefsEditor.putString(Keys.GPS_TAX_RATE_LONGITUDE, Double.toString(_gpsTaxRateLongitude));
		prefsEditor.putInt(Keys.GPS_TAX_RATE_TIMEOUT, _gpsTaxRateTimeout);
		// A null timestamp is stored as 0, which getDate turns back into null.
		prefsEditor.putLong(Keys.GPS_TAX_RATE_TIMESTAMP, (_gpsTaxRateTimestamp == null) ? 0 : _gpsTaxRateTimestamp.getTime());

		prefsEditor.putBoolean(Keys.TAX_ENABLED, _taxEnabled);
		prefsEditor.putString(Keys.TAX_RATE, Money.TAX_RATE_FORMATTER.format(_taxRate));
		prefsEditor.putBoolean(Keys.USE_LOCATION_SALES_TAX, _useLocationSalesTax);

		prefsEditor.putBoolean(Keys.STAR_PRINTER_AUTO_PRINT, _starPrinterAutoPrint);
		prefsEditor.putBoolean(Keys.STAR_PRINTER_CUTTER, _starPrinterCutter);
		prefsEditor.putBoolean(Keys.STAR_PRINTER_DUP_RECEIPT, _starPrinterDupReceipt);
		prefsEditor.putString(Keys.STAR_PRINTER_MODEL, _starPrinterModel);
		prefsEditor.putString(Keys.STAR_PRINTER_PAPER_SIZE, Integer.toString(_starPrinterPaperSize));
		prefsEditor.putBoolean(Keys.STAR_PRINTER_PORTABLE, _starPrinterPortable);
		prefsEditor.putString(Keys.STAR_PRINTER_PORT_NAME, _starPrinterPortName);
		prefsEditor.putBoolean(Keys.STAR_PRINTER_SIG_BOX, _starPrinterSigBox);
		prefsEditor.putString(Keys.READER_MODEL, _readerModel);
		prefsEditor.putString(Keys.READER_SERIAL, _readerSerial);

		// Same 0-for-null rule as the GPS timestamp, so a null date reads back as null.
		prefsEditor.putLong(Keys.LAST_REVIEW_DATE, (_lastReviewDate != null) ? _lastReviewDate.getTime() : 0);
		prefsEditor.putString(Keys.LAST_REVIEW_VERSION, _lastReviewVersion);
		prefsEditor.putInt(Keys.REVIEW_SOLICIT_COUNT, _reviewSolicitCount);
		prefsEditor.putString(Keys.REVIEW_SOLICIT_VERSION, _reviewSolicitVersion);

		// Entries are joined with commas, and refresh() splits on commas. An entry that itself
		// contains a comma would come back as two entries.
		prefsEditor.putString(Keys.SUPPORTED_GATEWAYS, TextUtils.join(",", _supportedGateways));
		// commit() writes synchronously on the calling thread, unlike apply().
		prefsEditor.commit();
	}
}
