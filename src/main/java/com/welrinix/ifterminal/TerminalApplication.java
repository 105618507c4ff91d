package com.welrinix.ifterminal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The single application object owns the preferences, gateway, transaction log, location and swipe
 * managers, and the current request; most getters return null until onCreate has run.
 */
public abstract class TerminalApplication extends Application {
	static final int TEN_MINUTES = 1000 * 60 * 10;
	
	LocationSvcManager _locationSvcManager;
	UnimagSwipeManager _swipeManager;
	TransactionLog _log;
	Preferences _prefs;
	Gateway _gateway;
	GatewayRequest _request;
	boolean _taxEnabled;
	String _tempTaxRate;
	
	/**
	 * This listener does nothing itself; registering it only keeps location updates running while
	 * tracking is on.
	 */
	protected final LocationListener _locationListener = new LocationListener() {
		public void onLocationChanged(Location location) { }
		public void onProviderDisabled(String provider) { }
		public void onProviderEnabled(String provider) { }
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	};

	/**
	 * Any preference change reloads the prefs and rebuilds the gateway, so gateway settings take
	 * effect without a restart.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener _onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    public final void onSharedPreferenceChanged(SharedPreferences p, String key) {
	    	_prefs.refresh();
	    	createGateway();
	    }
	};

	/**
	 * A weak reference, so getInstance can return null if the application object has been
	 * collected or was never constructed.
	 */
	private static WeakReference<TerminalApplication> s_instance;
	
	public static TerminalApplication getInstance() {
		TerminalApplication instance;
		if (s_instance == null) {
			android.util.Log.e("ifterminal", "Did not initialize TerminalApplication instance");
			instance = null;
		} else {
			instance = s_instance.get();
		}
		return instance;
	}
	
	private static void setInstance(TerminalApplication instance) {
		s_instance = new WeakReference<TerminalApplication>(instance);
	}
	
	public TerminalApplication() {
		setInstance(this);
	}
	
	/**
	 * Copies the active tax setup onto the request. A refund mirrors the tax of the original
	 * transaction; otherwise the temporary rate or the fixed rate applies first, then the GPS
	 * rate, and finally zero.
	 */
	public void applyTax() {
		if (_request == null) {
			resetRequest();
		} else if (_request.getReferencedTransaction() != null) {
			// If there is a referenced transaction, and the tax rate on the request doesn't match
			// the refererenced transaction, copy the information about the tax rate from the
			// referenced transaction.
			// If the referenced transaction has no tax rate, set the rate to zero.
			// If tax rate is zero, turn off tax in the app
			
			ITransactionLogEntry tle = _request.getReferencedTransaction();
			if (tle.getTaxRate() == null) {
				_request.setTaxRate(BigDecimal.ZERO);
			} else if (!tle.getTaxRate().equals(_request.getTaxRate())) {
				_request.setTaxRate(tle.getTaxRate());
				
				if (tle.hasGpsTaxRate()) {
					_request.setTaxRateLatitude(tle.getTaxRateLatitude());
					_request.setTaxRateLongitude(tle.getTaxRateLongitude());
					_request.setTaxRateTimestamp(tle.getTaxRateTimestamp());
					_request.setTaxRateLocAccuracy(tle.getTaxRateLocAccuracy());
				} else {
					_request.setTaxRateLatitude(0);
					_request.setTaxRateLongitude(0);
					_request.setTaxRateTimestamp(null);
					_request.setTaxRateLocAccuracy(0);
				}
			}
			
			// signum ignores scale, so a rate of 0.00 counts as zero and turns tax off.
			if (_request.getTaxRate() == null || _request.getTaxRate().signum() == 0) {
				_taxEnabled = false;
			} else {
				_taxEnabled = true;
			}
		} else if (!_taxEnabled) {
			// Tax is disabled
			_request.setTaxRate(BigDecimal.ZERO);
			_request.setTaxRateLatitude(0);
			_request.setTaxRateLongitude(0);
			_request.setTaxRateTimestamp(null);
			_request.setTaxRateLocAccuracy(0);
		} else {
			// Tax is enabled on the system, there is no referenced transaction.
			
			if (!_prefs.getUseLocationSalesTax() || _tempTaxRate != null) {
				// If GPS tax isn't being used, or if we've set a custom taxrate, set that up instead.
				BigDecimal rate = _prefs.getTaxRate();
				// A temporary rate overrides both the fixed rate and the GPS rate until it is set
				// back to null.
				if (_tempTaxRate != null) {
					try {
						rate = new BigDecimal(_tempTaxRate);
					} catch (NumberFormatException nfe) {
						Log.e("Can't parse %s into decimal. Defaulting to %s", _tempTaxRate, String.valueOf(rate));
						// Fall-back is the normal tax rate. Already set above.
					}
				}
				
				_request.setTaxRate(rate);
				_request.setTaxRateLatitude(0);
				_request.setTaxRateLongitude(0);
				_request.setTaxRateTimestamp(null);
				_request.setTaxRateLocAccuracy(0);
				
			} else if (_prefs.getGpsTaxRate() != null) {
				_request.setTaxRate(_prefs.getGpsTaxRate());
				_request.setTaxRateLatitude(_prefs.getGpsTaxRateLatitude());
				_request.setTaxRateLongitude(_prefs.getGpsTaxRateLongitude());
				_request.setTaxRateTimestamp(_prefs.getGpsTaxRateTimestamp());
				_request.setTaxRateLocAccuracy(_prefs.getGpsTaxRateLocAccuracy());
			} else {
				_request.setTaxRate(BigDecimal.ZERO);
				_request.setTaxRateLatitude(0);
				_request.setTaxRateLongitude(0);
				_request.setTaxRateTimestamp(null);
				_request.setTaxRateLocAccuracy(0);
			}
		}
	}
	

	
	/**
	 * Create the gateway based on the new preferences. If the new gateway equals the current one,
	 * the current one is kept.
	 */
	private void createGateway() {
		// When the gateway settings are incomplete, we have no gateway.
		Gateway gateway = null;
		GatewaySettings gs = new GatewaySettings(_prefs);
		if (gs.isComplete()) {
			gateway = GatewayMetadata.getGateway(gs);
		}
		// An equal gateway keeps the existing instance, so state held by the current one survives
		// preference changes.
		if (!ObjectUtils.equals(_gateway, gateway)) {
			_gateway = gateway;
		}
	}
	
	public Currency getCurrency() {
		// With no complete gateway configured, amounts default to US dollars.
		return _gateway == null ? Money.USD : _gateway.getCurrency();
	}

	public Gateway getGateway() {
		return _gateway;
	}
	
	/**
	 * If TerminalApplication._prefs.getGeolocation() is true, then get the current Location using the LocationSvcManager
	 * @return Location The current Location or null if TerminalApplication._prefs.getGeolocation() is false
	 */
	public Location getLocation() {
		Location loc = null;
		if (_prefs.getGeolocation()) {
			loc = _locationSvcManager.getLocation();
		}
		return loc;
	}
	
	public LocationSvcManager getLocationSvcManager() {
		return _locationSvcManager;
	}
	
	public int getResourceIdentifier(String name) {
		return getResources().getIdentifier(name, null, getPackageName());
	}
		
	public PackageInfo getPackageInfo() {
		return getPackageInfo(0);
	}
	
	public PackageInfo getPackageInfo(int flags) {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up this app's own package should always succeed, so a failure is treated as
			// fatal.
			throw new RuntimeException("guess we're not installed");
		}
	}
	
	public Preferences getPrefs() {
		return _prefs;
	}

	protected abstract Preferences initializePrefs(SharedPreferences sharedPrefs);
		
	public TransactionLog getTransactionLog() {
		return _log;
	}
	
	public GatewayRequest getRequest() {
		if (_request == null) {
			resetRequest();
		}
		return _request;
	}
	
	public UnimagSwipeManager getSwipeManager() {
		return _swipeManager;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		_prefs = initializePrefs(sharedPrefs);
		// Runs the change listener once by hand so the prefs refresh and the gateway is built
		// before anything else is created.
		_onSharedPreferenceChangeListener.onSharedPreferenceChanged(sharedPrefs, null);
		sharedPrefs.registerOnSharedPreferenceChangeListener(_onSharedPreferenceChangeListener);
		
		_log = new TransactionLog(new TransactionLogOpenHelper(this));
		_locationSvcManager = new LocationSvcManager(this);
		_swipeManager = new UnimagSwipeManager(this);
		_swipeManager.start();
	}
	
	public void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);		
	}
	
	/**
	 * The following conditions need a tax-rate update:
	 * - GPS tax rate is set to nil
	 * - GPS tax rate timestamp is missing or older than the configured timeout
	 * - GPS tax rate timestamp is from a different day
	 * - Location changed by at least the configured distance since the last update
	 * @return boolean whether we need to update the tax rate
	 */
	public boolean gpsTaxRateNeedsUpdating() {
		if (!_prefs.getGeolocation()) {
			// GPS tax and the like are not enabled, we don't need to update the tax rate from gps
			return false;
		} else if (_prefs.getGpsTaxRate() == null) {
			// There is no gps rate, so we want one:
			return true;
		} else {
			Date now = new Date();
			// The timeout is stored in seconds; for example, a value of 3600 means a rate older
			// than 3,600,000 ms is refreshed.
			if (_prefs.getGpsTaxRateTimestamp() == null || (now.getTime() - _prefs.getGpsTaxRateTimestamp().getTime()) >= (_prefs.getGpsTaxRateTimeout() * 1000)) {
				// The timestamp is older than it should be
				return true;
			} else {
				// The day may have changed:
				Calendar cal = new GregorianCalendar();
				cal.setTime(now);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DATE);

				cal.setTime(_prefs.getGpsTaxRateTimestamp());
				// Compares calendar dates in the device time zone, so a rate taken just before
				// midnight is refreshed just after it.
				if (year != cal.get(Calendar.YEAR) || month != cal.get(Calendar.MONTH) || day != cal.get(Calendar.DATE)) {
					return true;
				} else {
					// The location may have changed too far away:
					double taxRateLat = _prefs.getGpsTaxRateLatitude();
					double taxRateLong = _prefs.getGpsTaxRateLongitude();
					
					// getLocation returns null when no fix is available; then no move can be
					// measured and the rate is kept.
					Location myLoc = getLocation();
					if (myLoc == null) {
						return false;
					}
					float[] result = new float[1];
					Location.distanceBetween(taxRateLat, taxRateLong, myLoc.getLatitude(), myLoc.getLongitude(), result);
					
					// distanceBetween gives meters, so the configured distance is in meters as
					// well.
					if (result[0] >= _prefs.getGpsTaxRateDistance()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void resetRequest() {
		_request = new GatewayRequest();
		resetTaxMode();
	}
	
	public void resetTaxMode() {
		_taxEnabled = _prefs.getTaxEnabled();
		applyTax();
	}
	
	public boolean getTaxEnabled() {
		return _taxEnabled;
	}
	public void setTaxEnabled(boolean enabled) {
		_taxEnabled = enabled;
	}
	public Tax.Mode getTaxMode() {
		// GPS mode applies only when location tax is on, the request is not a refund and no
		// temporary rate is set; any other enabled case counts as FIXED.
		return _taxEnabled ? (_prefs.getUseLocationSalesTax() && _request.getReferencedTransaction() == null && _tempTaxRate == null ? Tax.Mode.GPS : Tax.Mode.FIXED) : Tax.Mode.OFF;
	}
	
	public void setTempTaxRate(String tempTaxRate) {
		_tempTaxRate = tempTaxRate;
	}

	public abstract void syncTransaction(TransactionLogEntry transaction);
	
	/**
	 * The request is reset first, then given the referenced transaction; on the next applyTax, the
	 * original sale's tax rate is used instead of the current settings.
	 */
	public void setupTransactionRefund(TransactionLogEntry transaction) {
		resetRequest();
		_request.setReferencedTransaction(transaction);
	}
	
	public void startTrackingLocation() {
		if (_prefs.getGeolocation()) {
			_locationSvcManager.addListener(_locationListener);
		}
	}
	
	public void stopTrackingLocation() {
		_locationSvcManager.removeListener(_locationListener);
	}

	/**
	 * The toggle is refused (tax forced off) when location tax is chosen but location services are
	 * off, or when fixed tax has no non-zero rate.
	 */
	public void toggleTaxMode() {
		boolean newVal = !_taxEnabled;
		
		if (_prefs.getUseLocationSalesTax() && !_locationSvcManager.isEnabled()) {
			// Tax using location services doesn't make any sense unless location services are enabled:
			newVal = false;
		} else if (!_prefs.getUseLocationSalesTax() && (_prefs.getTaxRate() == null || _prefs.getTaxRate().signum() == 0)) {
			// There is no tax rate when using fixed sales tax
			newVal = false;
		}
		
		_taxEnabled = newVal;
		applyTax();
	}	
}
