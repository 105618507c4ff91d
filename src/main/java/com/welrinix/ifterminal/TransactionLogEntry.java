/*
 * Represents one row of the transactions table as a read-only transaction record. The constructor
 * reads every column from a Cursor through loadFromCursor. Small loader helpers turn text columns
 * into Date, Money and BigDecimal values, and they map empty strings to null. Display helpers
 * derive a summary amount, card label, name, masked card number and the allowed follow-up actions
 * from that state, and void or declined status takes precedence. toJSON serializes the same
 * fields, renders a JSON-typed signature into a Base64 PNG and can substitute a blank image.
 * Within this class, fields are assigned only during construction.
 */
package com.welrinix.ifterminal;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionLogEntry implements ITransactionLogEntry {
    static final String TRANSACTIONS_TABLE_NAME = "transactions";
    // For redacting, we only need last 4 digits
    final static String REDACTION_NORMAL = "xxxx xxxx xxxx ";
    /**
     * Unlike the normal mask, the Amex mask has no trailing space. Last four "1005" therefore
     * gives "xxxx xxxxxx x1005", while a normal card with "4242" gives "xxxx xxxx xxxx 4242".
     */
    final static String REDACTION_AMEX = "xxxx xxxxxx x";
    
    /**
     * Set only when the constructor receives an SQLiteCursor; for any other Cursor implementation
     * it stays null.
     */
    SQLiteDatabase _db;

    long _id;
    String _gatewayTransactionId;
    boolean _approved;
    Date _authorizedTimestamp;
    Money _authorizedAmount;
    String _authorizationCode;
    String _avsResponse;
    String _cardCodeResponse;
    Date _capturedTimestamp;
    Money _capturedAmount;
    Date _voidTimestamp;
    String _cardType;
    String _cardLastFour;
    String _firstName;
    String _lastName;
    String _email;
    String _company;
    String _phone;
    String _address;
    String _city;
    String _state;
    String _zip;
    String _country;
    String _description;
    String _invoiceNumber;
    String _customerNumber;
    String _poNumber;
    String _partnerApp;
    Money _tipAmount;
    Money _taxAmount;
    BigDecimal _taxRate; // stored as a scaled integer with 3 decimal places
    String _syncId;
    Date _lastSyncTimestamp;
    String _localTimeZone;
    byte[] _signatureData;
    String _signatureType;
    boolean _swiped;
    double _gpsLatitude;
    double _gpsLongitude;
    double _gpsAltitude;
    double _gpsHorizontalAccuracy;
    double _gpsVerticalAccuracy;
    Date _gpsTimestamp;
    
    double _taxRateLatitude; // location the tax rate was looked up for
    double _taxRateLongitude;
    float  _taxRateLocAccuracy;
    Date _taxRateTimestamp;
	
    /**
     * Column names of the transactions table. loadFromCursor looks up each one with
     * getColumnIndexOrThrow, so a name here that is missing from the queried columns makes loading
     * throw IllegalArgumentException.
     */
    static final class Columns {
    	static final String ID = "_id";
    	static final String GATEWAY_TRANSACTION_ID = "gateway_transaction_id";
    	static final String APPROVED = "approved";
    	static final String AUTHORIZED_TIMESTAMP = "authorized_timestamp";
    	static final String AUTHORIZED_AMOUNT = "authorized_amount";
    	static final String AUTHORIZATION_CODE = "authorization_code";
    	static final String AVS_RESPONSE = "avs_response";
    	static final String CARD_CODE_RESPONSE = "card_code_response";
    	static final String CAPTURED_TIMESTAMP = "captured_timestamp";
    	static final String CAPTURED_AMOUNT = "captured_amount";
    	static final String VOID_TIMESTAMP = "void_timestamp";
    	static final String CARD_TYPE = "card_type";
    	static final String CARD_LAST_FOUR = "card_last_four";
    	static final String FIRST_NAME = "first_name";
    	static final String LAST_NAME = "last_name";
    	static final String EMAIL = "email";
    	static final String COMPANY = "company";
    	static final String PHONE = "phone";
    	static final String ADDRESS = "address";
    	static final String CITY = "city";
    	static final String STATE = "state";
    	static final String ZIP = "zip";
    	static final String COUNTRY = "country";
    	static final String DESCRIPTION = "description";
    	static final String INVOICE_NUMBER = "invoice_number";
    	static final String CUSTOMER_NUMBER = "customer_number";
    	static final String PO_NUMBER = "po_number";
    	static final String TIP_AMOUNT = "tip_amount";
    	static final String TAX_AMOUNT = "tax_amount";
    	static final String TAX_RATE = "tax_rate";
    	static final String SYNC_ID = "sync_id";
    	static final String LAST_SYNC_TIMESTAMP = "last_sync_timestamp";
    	static final String LOCAL_TIME_ZONE = "local_time_zone";
    	static final String SIGNATURE = "signature";
    	static final String SIGNATURE_TYPE = "signature_type";
    	static final String SWIPED = "swiped";
    	/**
    	 * No field matches this column. loadFromCursor reads it only to build the single Currency
    	 * shared by the authorized, captured, tip and tax amounts.
    	 */
    	static final String CURRENCY = "currency";
    	static final String GPS_LATITUDE = "gps_latitude";
    	static final String GPS_LONGITUDE = "gps_longitude";
    	static final String GPS_ALTITUDE = "gps_altitude";
    	static final String GPS_HORIZONTAL_ACCURACY = "gps_horizontal_accuracy";
    	static final String GPS_VERTICAL_ACCURACY = "gps_vertical_accuracy";
    	static final String GPS_TIMESTAMP = "gps_timestamp";
    	
    	static final String TAX_RATE_LATITUDE = "tax_rate_latitude";
    	static final String TAX_RATE_LONGITUDE = "tax_rate_longitude";
    	static final String TAX_RATE_TIMESTAMP = "tax_rate_timestamp";
    	static final String TAX_RATE_LOC_ACCURACY = "tax_rate_location_accuracy";

        static final String PARTNER_APP = "partner_app";
    }

    public long getId() {
    	return _id;
    }
    
    public String getGatewayTransactionId() {
    	return _gatewayTransactionId;
    }
    
    public boolean getApproved() {
    	return _approved;
    }
    
    public Date getAuthorizedTimestamp() {
    	return _authorizedTimestamp;
    }
    
    public Money getAuthorizedAmount() {
    	return _authorizedAmount;
    }
    
    public String getAuthorizationCode() {
    	return _authorizationCode;
    }
    
    public String getAvsResponse() {
    	return _avsResponse;
    }
    
    public String getCardCodeResponse() {
    	return _cardCodeResponse;
    }
    
    public Date getCapturedTimestamp() {
    	return _capturedTimestamp;
    }

    public Money getCapturedAmount() {
    	return _capturedAmount;
    }
    
    public Date getVoidTimestamp() {
    	return _voidTimestamp;
    }
    
    public String getCardType() {
    	return _cardType;
    }

    public String getCardLastFour() {
    	return _cardLastFour;
    }

    public String getFirstName() {
    	return _firstName;
    }
    
    public String getLastName() {
    	return _lastName;
    }
    
    public String getEmail() {
    	return _email;
    }
    
    public String getCompany() {
    	return _company;
    }
    
    public String getPhone() {
    	return _phone;
    }
    
    public String getAddress() {
    	return _address;
    }
    
    public String getCity() {
    	return _city;
    }
    
    public String getState() {
    	return _state;
    }
    
    public String getZip() {
    	return _zip;
    }
    
    public String getCountry() {
    	return _country;
    }
    
    public String getDescription() {
    	return _description;
    }
    
    public String getInvoiceNumber() {
    	return _invoiceNumber;
    }
    
    public Money getTipAmount() {
    	return _tipAmount;
    }
    
    /**
     * Returns the stored array itself, so a caller that modifies it changes this entry's signature
     * bytes too.
     */
    public byte[] getSignatureData() {
    	return _signatureData;
    }
    
    public String getSignatureType() {
    	return _signatureType;
    }
    
    public boolean getSwiped() {
    	return _swiped;
    }
    
    public double getGpsAltitude() {
    	return _gpsAltitude;
    }

    public double getGpsHorizontalAccuracy() {
    	return _gpsHorizontalAccuracy;
    }

    public double getGpsLatitude() {
    	return _gpsLatitude;
    }

    public double getGpsLongitude() {
    	return _gpsLongitude;
    }

    public Date getGpsTimestamp() {
    	return _gpsTimestamp;
    }

    public double getGpsVerticalAccuracy() {
    	return _gpsVerticalAccuracy;
    }

    public String getSyncId() {
    	return _syncId;
    }

    public Date getLastSyncTimestamp() {
    	return _lastSyncTimestamp;
    }

    public String getLocalTimeZone() {
    	return _localTimeZone;
    }

    public String getCustomerNumber() {
        return _customerNumber;
    }

    public String getPONumber() {
        return _poNumber;
    }

    public Money getTaxAmount() {
        return _taxAmount;
    }

    public BigDecimal getTaxRate() {
        return _taxRate;
    }

    public String getPartnerApp() {
        return _partnerApp;
    }

    public float getTaxRateLocAccuracy() {
        return _taxRateLocAccuracy;
    }

    public double getTaxRateLatitude() {
        return _taxRateLatitude;
    }

    public double getTaxRateLongitude() {
        return _taxRateLongitude;
    }

    public Date getTaxRateTimestamp() {
        return _taxRateTimestamp;
    }

    /**
     * The cursor must already be positioned on a row, because loadFromCursor reads the current row
     * without moving the cursor. The database handle is taken before loading.
     */
    public TransactionLogEntry(Cursor c) {
        if (c instanceof SQLiteCursor) {
            _db = ((SQLiteCursor)c).getDatabase();
        }
        loadFromCursor(c);
    }

    // compute subtotal of transaction by subtracting out tip and tax from captured amount
    public Money getSubtotalAmount() {
        Money subtotal = getCapturedAmount();
        Money tipAmount = getTipAmount();
        Money taxAmount = getTaxAmount();
        // A null or zero tip or tax skips its subtraction, and the result keeps the captured
        // amount's currency. For example, captured 25.00 with tip 3.00 and tax 1.60 gives 25.00 -
        // 3.00 - 1.60 = 20.40. With neither present, the captured Money object itself is returned.
        if (tipAmount != null && !tipAmount.isZero()) {
            subtotal = new Money(subtotal.getAmount().subtract(tipAmount.getAmount()), subtotal.getCurrency());
        }
        if (taxAmount != null && !taxAmount.isZero()) {
            subtotal = new Money(subtotal.getAmount().subtract(taxAmount.getAmount()), subtotal.getCurrency());
        }

        return subtotal;
    }

    public String getRedactedCardNumber() {
        String prefix = REDACTION_NORMAL;
        // Only an exact match with the Amex card type picks the shorter mask. A null card type
        // falls back to the normal mask rather than throwing.
        if (_cardType != null && _cardType.equals(GatewayRequest.AMERICAN_EXPRESS)) {
            prefix = REDACTION_AMEX;
        }
        return prefix + _cardLastFour;
    }

    public String getSignatureDataAsString() {
        byte[] data = getSignatureData();
        if (data == null) {
            return null;
        }
        
        String encodedSignature = null;
        // JSON-typed signatures are stored as UTF-8 text, so they are decoded back to that text
        // unchanged. Every other type, including a null type, is treated as binary and Base64
        // encoded with NO_WRAP, which gives a single line with no line breaks.
        if (getSignatureType() != null && getSignatureType().equals("application/json")) {
            try {
                encodedSignature = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 available on all platforms
                throw new RuntimeException(e);
            }
        }
        else {
            encodedSignature = Base64.encodeToString(data, Base64.NO_WRAP);
        }
        return encodedSignature;
    }

    public String getSummaryAmount() {
        String amount = null;
        // The order of checks decides the label. A voided entry shows void even if approved, and
        // only non-voided entries can show declined. Amounts appear only for approved, non-voided
        // entries.
        if (_voidTimestamp != null) {
            amount = Utils.getString(R.string.void_log_entry);
        }
        else if (!_approved) {
            amount = Utils.getString(R.string.declined_log_entry);
        }
        else {
            boolean captured = _capturedTimestamp != null;
            // A captured entry shows the captured amount; otherwise it shows the authorized
            // amount.
            Money amountMoney = (captured) ? _capturedAmount : _authorizedAmount;
            amount = amountMoney.formattedAmountPretty();

            if (amountMoney.isNegative()) {
                amount = String.format(Utils.getString(R.string.refund_log_entry), amount);
            }

            if (!captured) {
                    amount = String.format(Utils.getString(R.string.captured_log_entry), amount);
            }
        }
        return amount;
    }
	
    public String getSummaryCardInfo() {
        int typeResourceId = R.string.card_type_log_entry_UNKNOWN;
        // The card type is compared against the GatewayRequest constants. Any other value keeps
        // the UNKNOWN label resource. The final format receives the label first and then the last
        // four digits.
        if (_cardType.equals(GatewayRequest.AMERICAN_EXPRESS)) {
            typeResourceId = R.string.card_type_log_entry_AMEX;
        }
        else if (_cardType.equals(GatewayRequest.DISCOVER)) {
            typeResourceId = R.string.card_type_log_entry_DISCOVER;
        }
        else if (_cardType.equals(GatewayRequest.MAESTRO)) {
            typeResourceId = R.string.card_type_log_entry_MAESTRO;
        }
        else if (_cardType.equals(GatewayRequest.MASTERCARD)) {
            typeResourceId = R.string.card_type_log_entry_MASTERCARD;
        }
        else if (_cardType.equals(GatewayRequest.SOLO)) {
            typeResourceId = R.string.card_type_log_entry_SOLO;
        }
        else if (_cardType.equals(GatewayRequest.VISA)) {
            typeResourceId = R.string.card_type_log_entry_VISA;
        }
        
        String cardTypeString = Utils.getString(typeResourceId);
        
		return String.format(Utils.getString(R.string.card_number_log_entry), cardTypeString, _cardLastFour);
    }
    
    // Returns null if no name is set
    public String getName() {
    	String name = null;
        // StringUtils.isEmpty treats empty strings like null. For example, "Ann" and "" yield
        // "Ann", "Ann" and "Lee" yield "Ann Lee", and two empty parts leave name null.
        if (!StringUtils.isEmpty(_firstName) || !StringUtils.isEmpty(_lastName)) {
        	boolean hasFirst = !StringUtils.isEmpty(_firstName);
        	boolean hasLast = !StringUtils.isEmpty(_lastName);
            if (hasFirst && hasLast) {
                name = String.format("%s %s", _firstName, _lastName);
            }
            else {
                name = (hasFirst) ? _firstName : _lastName;
            }
        }
        
        return name;
    }
    
    public String getSummaryName() {
    	String name = getName();
    	if (name == null) {
    		// Without a cardholder name, the generic cardholder format is filled with the raw card
    		// type string, not the localized label used by getSummaryCardInfo.
    		name = String.format(Utils.getString(R.string.generic_cardholder), _cardType);
    	}
    	return name;
    }

    // Determine if capture or credit transaction can be performed on this object.
    public EnumSet<GatewayRequest.TransactionType> getValidActions() {
        EnumSet<GatewayRequest.TransactionType> validActions = EnumSet.noneOf(GatewayRequest.TransactionType.class);

        // Voided or declined entries get an empty set. An uncaptured entry allows only
        // PRIOR_AUTH_CAPTURE. A captured entry allows only CREDIT, and only when its amount is
        // positive. A captured zero or negative amount, shown as a refund by getSummaryAmount,
        // gets an empty set.
        if (!isVoidOrDeclined()) {
            if (_capturedTimestamp == null) {
                validActions.add(GatewayRequest.TransactionType.PRIOR_AUTH_CAPTURE);
            }
            else {
                if (_capturedAmount.isPositive()) {
                    validActions.add(GatewayRequest.TransactionType.CREDIT);
                }
            }
        }

        return validActions;
    }

    public boolean hasGpsTaxRate() {
        // The timestamp is the only marker of a stored tax-rate location. The latitude and
        // longitude are primitive doubles that cannot be null, so they alone cannot signal
        // presence.
        return _taxRateTimestamp != null;
    }

    public boolean isVoidOrDeclined() {
		return _voidTimestamp != null || !_approved;
	}

    protected BigDecimal loadDecimalFromScaledIntegerColumn(Cursor c, String column, int scale) {
        // The column holds the decimal's unscaled digits as text. For example, "8250" with scale 3
        // becomes 8.250. An empty or null value returns null, and non-numeric text makes the
        // BigInteger constructor throw NumberFormatException.
        String scaledIntegerString = c.getString(c.getColumnIndexOrThrow(column));
        if (StringUtils.isEmpty(scaledIntegerString)) {
            return null;
        }
        else {
            BigInteger scaledInteger = new BigInteger(scaledIntegerString);
            return new BigDecimal(scaledInteger, scale);
        }
    }

    protected Boolean loadBoolean(Cursor c, String column) {
        // Any nonzero integer counts as true. The boxed result is unboxed into the primitive
        // approved and swiped fields.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }

    protected Date loadDate(Cursor c, String column) {
        // A non-empty value must match TransactionLogOpenHelper.SQL_DATE_FORMAT. A ParseException
        // becomes an unchecked RuntimeException, so one unreadable date makes the whole load, and
        // therefore the constructor, fail.
        String dateString = c.getString(c.getColumnIndexOrThrow(column));
        Date date = null;
        if (StringUtils.isEmpty(dateString)) {
            date = null;
        }
        else {
            try {
                date = TransactionLogOpenHelper.SQL_DATE_FORMAT.parse(dateString);
            }
            catch (ParseException e) {
                throw new RuntimeException("Date parse error");
            }
        }
        return date;
    }

    protected Money loadMoney(Cursor c, String column, Currency currency) {
        // An empty or null column yields null rather than a zero amount. Callers such as
        // getSubtotalAmount and toJSON rely on this to tell an absent tip or tax apart from a
        // present one.
        String amountString = c.getString(c.getColumnIndexOrThrow(column));
        if (StringUtils.isEmpty(amountString)) {
            return null;
        } else {
            return new Money(amountString, currency);
        }
    }

    public void loadFromCursor(Cursor c) {
    	// Plain text and numeric columns are copied as stored, so null text columns stay null.
    	// Only dates, money, booleans and the tax rate pass through the conversion helpers.
    	_id = c.getLong(c.getColumnIndexOrThrow(Columns.ID));
    	_address = c.getString(c.getColumnIndexOrThrow(Columns.ADDRESS));
    	_authorizationCode = c.getString(c.getColumnIndexOrThrow(Columns.AUTHORIZATION_CODE));
    	_avsResponse = c.getString(c.getColumnIndexOrThrow(Columns.AVS_RESPONSE));
    	_cardCodeResponse = c.getString(c.getColumnIndexOrThrow(Columns.CARD_CODE_RESPONSE));
    	_cardLastFour = c.getString(c.getColumnIndexOrThrow(Columns.CARD_LAST_FOUR));
    	_cardType = c.getString(c.getColumnIndexOrThrow(Columns.CARD_TYPE));
    	_city = c.getString(c.getColumnIndexOrThrow(Columns.CITY));
    	_company = c.getString(c.getColumnIndexOrThrow(Columns.COMPANY));
    	_country = c.getString(c.getColumnIndexOrThrow(Columns.COUNTRY));
    	_description = c.getString(c.getColumnIndexOrThrow(Columns.DESCRIPTION));
    	_email = c.getString(c.getColumnIndexOrThrow(Columns.EMAIL));
    	_firstName = c.getString(c.getColumnIndexOrThrow(Columns.FIRST_NAME));
    	_gatewayTransactionId = c.getString(c.getColumnIndexOrThrow(Columns.GATEWAY_TRANSACTION_ID));
    	_invoiceNumber = c.getString(c.getColumnIndexOrThrow(Columns.INVOICE_NUMBER));
    	_lastName = c.getString(c.getColumnIndexOrThrow(Columns.LAST_NAME));
    	_phone = c.getString(c.getColumnIndexOrThrow(Columns.PHONE));
    	_state = c.getString(c.getColumnIndexOrThrow(Columns.STATE));
    	_zip = c.getString(c.getColumnIndexOrThrow(Columns.ZIP));
    	_syncId = c.getString(c.getColumnIndexOrThrow(Columns.SYNC_ID));
    	_localTimeZone = c.getString(c.getColumnIndexOrThrow(Columns.LOCAL_TIME_ZONE));
    	_customerNumber = c.getString(c.getColumnIndexOrThrow(Columns.CUSTOMER_NUMBER));
    	_poNumber = c.getString(c.getColumnIndexOrThrow(Columns.PO_NUMBER));
        _partnerApp = c.getString(c.getColumnIndexOrThrow(Columns.PARTNER_APP));

        _approved = loadBoolean(c, Columns.APPROVED);
        _swiped = loadBoolean(c, Columns.SWIPED);

        _gpsAltitude = c.getDouble(c.getColumnIndexOrThrow(Columns.GPS_ALTITUDE));
        _gpsHorizontalAccuracy = c.getDouble(c.getColumnIndexOrThrow(Columns.GPS_HORIZONTAL_ACCURACY));
        _gpsLatitude = c.getDouble(c.getColumnIndexOrThrow(Columns.GPS_LATITUDE));
        _gpsLongitude = c.getDouble(c.getColumnIndexOrThrow(Columns.GPS_LONGITUDE));
        _gpsVerticalAccuracy = c.getDouble(c.getColumnIndexOrThrow(Columns.GPS_VERTICAL_ACCURACY));

        _authorizedTimestamp = loadDate(c, Columns.AUTHORIZED_TIMESTAMP);
        _capturedTimestamp = loadDate(c, Columns.CAPTURED_TIMESTAMP);
        _gpsTimestamp = loadDate(c, Columns.GPS_TIMESTAMP);
        _voidTimestamp = loadDate(c, Columns.VOID_TIMESTAMP);
        _lastSyncTimestamp = loadDate(c, Columns.LAST_SYNC_TIMESTAMP);

        _signatureData = c.getBlob(c.getColumnIndexOrThrow(Columns.SIGNATURE));
        _signatureType = c.getString(c.getColumnIndexOrThrow(Columns.SIGNATURE_TYPE));

        // The currency must be read before the four amounts that share it. A null or unknown code
        // makes Currency.getInstance throw, so every row needs a valid ISO 4217 currency code.
        Currency currency = Currency.getInstance(c.getString(c.getColumnIndexOrThrow(Columns.CURRENCY)));

        _authorizedAmount = loadMoney(c, Columns.AUTHORIZED_AMOUNT, currency);
        _capturedAmount = loadMoney(c, Columns.CAPTURED_AMOUNT, currency);
        _tipAmount = loadMoney(c, Columns.TIP_AMOUNT, currency);
        _taxAmount = loadMoney(c, Columns.TAX_AMOUNT, currency);
        
        // Scale 3 matches the three decimal places noted on the tax rate field.
        _taxRate = loadDecimalFromScaledIntegerColumn(c, Columns.TAX_RATE, 3);
        
        _taxRateLatitude = c.getDouble(c.getColumnIndexOrThrow(Columns.TAX_RATE_LATITUDE));
        _taxRateLongitude = c.getDouble(c.getColumnIndexOrThrow(Columns.TAX_RATE_LONGITUDE));
        _taxRateTimestamp = loadDate(c, Columns.TAX_RATE_TIMESTAMP);
        _taxRateLocAccuracy = c.getFloat(c.getColumnIndexOrThrow(Columns.TAX_RATE_LOC_ACCURACY));
    }

    public String toJSON() {
    	// Same as the full form with no extra parameters and no blank signature substitution.
    	return toJSON(null, false);
    }
    // Return JSON representation of TransactionLogEntry. It should NOT contain the full card number.
    public String toJSON(Map<String, String> extraParams, boolean addBlankSignature) { 
    	// A new formatter is built on each call. It uses a two-digit year and a 12-hour clock with
    	// an AM/PM marker, and its locale comes from Utils.rootLocale.
    	SimpleDateFormat shortDateFormat = new SimpleDateFormat("M/d/yy h:mm a", Utils.rootLocale());
    	try {
    		JSONObject jsonTx = new JSONObject();
    		// JSONObject.put with a null value removes the key. So void_timestamp, and any null
    		// text field below such as first_name, is simply absent from the output instead of
    		// being written as null.
    		jsonTx.put("void_timestamp", getVoidTimestamp() == null ? null : shortDateFormat.format(getVoidTimestamp()));
    		jsonTx.put("captured_amount", getCapturedAmount().formattedAmountPretty());
    		jsonTx.put("captured_timestamp", shortDateFormat.format(getCapturedTimestamp()));
    		jsonTx.put("card_type", getCardType());
    		jsonTx.put("card_last_four", getCardLastFour());
    		jsonTx.put("auth_code", getAuthorizationCode());
    		jsonTx.put("avs_code", getAvsResponse());
    		jsonTx.put("cvv_code", getCardCodeResponse());
    		jsonTx.put("first_name", getFirstName());
    		jsonTx.put("last_name", getLastName());
    		jsonTx.put("address", getAddress());
    		jsonTx.put("city", getCity());
    		jsonTx.put("state", getState());
    		jsonTx.put("zip", getZip());
    		jsonTx.put("country", getCountry());
    		jsonTx.put("email", getEmail());
    		jsonTx.put("company", getCompany());
    		jsonTx.put("phone", getPhone());
    		jsonTx.put("invoice_number", getInvoiceNumber());
    		jsonTx.put("description", getDescription());
    		jsonTx.put("approved", getApproved());
    		jsonTx.put("swiped", getSwiped());
    		jsonTx.put("partner_app", getPartnerApp());
            jsonTx.put("isVoidOrDeclined", isVoidOrDeclined());
            Money tipAmount = getTipAmount();
            Money taxAmount = getTaxAmount();
            // A tip or tax that is present, even if zero, triggers a subtotal. The tax rate is
            // emitted whenever a tax amount exists, formatted through Money.TAX_RATE_FORMATTER.
            boolean hasSubtotal = false;
            if (tipAmount != null) {
                jsonTx.put("tip_amount", tipAmount.formattedAmountPretty());
                hasSubtotal = true;
            }
            if (taxAmount != null) {
                jsonTx.put("tax_amount", taxAmount.formattedAmountPretty());
                jsonTx.put("tax_rate", Money.TAX_RATE_FORMATTER.format(getTaxRate()));
                hasSubtotal = true;
            }
            if (hasSubtotal) {
                jsonTx.put("subtotal_amount", getSubtotalAmount().formattedAmountPretty());
            }
            
            String sigData = getSignatureDataAsString();
            String sigType = getSignatureType();
            // JSON-typed signatures are rendered to a PNG and re-encoded as Base64. If rendering
            // returns null, both data and type become null, so neither key appears unless the
            // blank substitution below applies.
            if (sigType != null && sigType.equals("application/json")) {

                int sigWidth = 0; // used when no valid width is given
                // The width is read from the same map that is copied into the output at the end,
                // so signature_width also appears as a key in the JSON.
                if ((extraParams != null) && extraParams.containsKey("signature_width")) {
                    try {
                        sigWidth = Integer.parseInt(extraParams.get("signature_width"));
                    } catch (NumberFormatException e) {
                        // keep width 0
                    }
                }

                byte[] pngBytes = convertJSONSignatureToPNG(sigData, sigWidth);
                if (pngBytes == null) {
                    sigData = null;
                    sigType = null;
                }
                else {
                    sigData = Base64.encodeToString(pngBytes, Base64.NO_WRAP);
                    sigType = "image/png";
                }
            }
            // This runs after conversion, so a signature that failed to render is also replaced by
            // the blank image when addBlankSignature is true.
            if (sigData == null && addBlankSignature) {
                // provide a blank signature image when there's no signature
                sigData = getBlankSignatureBase64();
                sigType = "image/png";
            }
            
            jsonTx.put("signature_data", sigData);
            jsonTx.put("signature_type", sigType);
            
            Date gpsTs = getGpsTimestamp();
            if (gpsTs != null) {
                // GPS fields and the map image parameters are written only when a GPS timestamp
                // was loaded. Zero coordinates without a timestamp are therefore left out.
                jsonTx.put("gps_altitude", getGpsAltitude());
                jsonTx.put("gps_horizontal_accuracy", getGpsHorizontalAccuracy());
                jsonTx.put("gps_latitude", getGpsLatitude());
                jsonTx.put("gps_longitude", getGpsLongitude());
                jsonTx.put("gps_timestamp", gpsTs);
                jsonTx.put("gps_vertical_accuracy", getGpsVerticalAccuracy());
                
                // map image parameters
                jsonTx.put("gps_map_width", 264);
                jsonTx.put("gps_map_height", 160);
                jsonTx.put("gps_map_marker_size", "mid");
                jsonTx.put("gps_map_zoom", 15);
            }
            // The tax-rate location block follows the same rule, keyed on hasGpsTaxRate.
            if (hasGpsTaxRate()) {
                jsonTx.put("tax_rate_latitude", getTaxRateLatitude());
                jsonTx.put("tax_rate_longitude", getTaxRateLongitude());
                jsonTx.put("tax_rate_timestamp", getTaxRateTimestamp());
                jsonTx.put("tax_rate_location_accuracy", getTaxRateLocAccuracy());
            }

            if (extraParams != null) {
                // Extra parameters are written last and overwrite any field with the same key. For
                // example, passing "description" replaces the stored description in the output.
                for (Map.Entry<String, String> e : extraParams.entrySet()) {
                    jsonTx.put(e.getKey(), e.getValue());
                }
            }
    		
    		return jsonTx.toString();
    	}
    	catch (JSONException e) {
    		// JSONException is wrapped as an unchecked exception. JSONObject.put throws it for
    		// non-finite doubles such as NaN, which could come from the GPS or tax-rate
    		// coordinates.
    		throw new RuntimeException("JSON Exception " + e);
    	}
    }

    private String getBlankSignatureBase64() {
        // Draws a fresh 480 by 132 pixel white ARGB image on each call and returns it PNG-encoded
        // as single-line Base64.
        Bitmap bm = Bitmap.createBitmap(480, 132, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos); // the compression is ignored for the PNG format
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    private byte[] convertJSONSignatureToPNG(String signatureJSON, int sigWidth) {
        if (signatureJSON == null) {
            return null;
        }
        // The rendering width is 0 when the caller supplied no valid width. A null input JSON or a
        // null bitmap both return null, which toJSON treats as having no signature.
        SignaturePath sp = new SignaturePath(signatureJSON, sigWidth, true);
        Bitmap bp = sp.getSignatureBitmap();
        if (bp == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bp.compress(Bitmap.CompressFormat.PNG, 100, bos); // the compression arg is ignored by PNG format
        return bos.toByteArray();
    }
}
