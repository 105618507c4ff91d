/*
 * Builds Authorize.Net HTTP requests from a GatewayRequest and chooses the parser for their
 * replies. The constructor fixes the credentials, card-present mode, test flag, device name and
 * endpoint. createHttpRequest sends requests carrying encrypted track data as an XML
 * createTransactionRequest, and all others as a delimited form post whose fields depend on
 * card-present mode. createGatewayResponse must get the same request so it picks the matching
 * response class: encrypted, card-present or card-not-present. Both request builders share
 * generateInvoiceNumber, which prefixes the invoice number with a sanitized device name.
 */
package com.welrinix.ifterminal;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class AuthorizeNetGateway extends Gateway {
    /**
     * Delimited form endpoints; the constructor chooses between these two, and isTestServer
     * compares against the test one.
     */
    final static String AZN_URL_PRODUCTION = "https://secure2.authorize.net/gateway/transact.dll";
    final static String AZN_URL_TEST       = "https://test.authorize.net/gateway/transact.dll";
    /**
     * XML endpoints, used only for encrypted track data and chosen by the same login list as the
     * form endpoints.
     */
    final static String AZN_URL_ENCRYPTED_PRODUCTION = "https://api2.authorize.net/xml/v1/request.api";
    final static String AZN_URL_ENCRYPTED_TEST       = "https://apitest.authorize.net/xml/v1/request.api";

    final static String RESPONSE_FORMAT_DELIMITED = "1";
    final static String MARKET_TYPE_RETAIL        = "2";
    final static String DEVICE_TYPE_WIRELESS_POS  = "7";
    /**
     * Field name carrying the referenced transaction id: card-not-present requests use x_trans_id,
     * card-present ones use x_ref_trans_id.
     */
    final static String REFERENCED_TRANSACTION_CNP = "x_trans_id";
    final static String REFERENCED_TRANSACTION_CP  = "x_ref_trans_id";

    final static int MAX_DEVICE_NAME_LENGTH = 20;


    String _loginId;
    String _transactionKey;
    boolean _cardPresent;
    boolean _testMode;
    String _deviceName;
    String _gatewayAddress;

    public AuthorizeNetGateway(GatewaySettings settings, boolean cardPresent) {
        Validate.notNull(settings);

        // Validate.notEmpty throws on a null or empty login or password, so a gateway is never
        // built without both credentials.
        _loginId = Validate.notEmpty(settings.getLogin());
        _transactionKey = Validate.notEmpty(settings.getPassword());
        _cardPresent = cardPresent;
        _testMode = settings.getTestMode();
        _deviceName = settings.getDeviceName();

        // Logins listed in s_developerServerLogins go to the test server and all others go to
        // production; this is separate from _testMode, which adds a test flag to requests instead.
        _gatewayAddress = s_developerServerLogins.contains(_loginId) ? AZN_URL_TEST : AZN_URL_PRODUCTION;
    }

    /**
     * Response reason codes; testAccountErrorForResponse maps the last three of them to localized
     * credential errors.
     */
    static final String REASON_UNSETTLED_CREDIT = "54";
    static final String REASON_BAD_LOGIN_ID = "13";
    static final String REASON_BAD_TRANSACTION_KEY = "103";
    static final String REASON_BAD_CREDENTIALS = "123";

    /**
     * Logins whose requests go to the test endpoints, matched by exact string equality through
     * List.contains.
     */
    final static List<String> s_developerServerLogins = new ArrayList<String>() {{
        add("YOUR_TEST_LOGIN_ID_1");
        add("YOUR_TEST_LOGIN_ID_2");
        add("YOUR_TEST_LOGIN_ID_3");
        add("YOUR_TEST_LOGIN_ID_4");
        add("YOUR_TEST_LOGIN_ID_5");
        add("YOUR_TEST_LOGIN_ID_6");
        add("YOUR_TEST_LOGIN_ID_7");
    }};
 
    /**
     * Maps request types to the x_type form value; HashMap.get returns null for any type not
     * listed here.
     */
    final static HashMap<GatewayRequest.TransactionType, String> s_transactionTypeMap = new HashMap<GatewayRequest.TransactionType, String>() {{
        put(GatewayRequest.TransactionType.AUTH_CAPTURE, "AUTH_CAPTURE");
        put(GatewayRequest.TransactionType.AUTH_ONLY, "AUTH_ONLY");
        put(GatewayRequest.TransactionType.PRIOR_AUTH_CAPTURE, "PRIOR_AUTH_CAPTURE");
        put(GatewayRequest.TransactionType.CREDIT, "CREDIT");
        put(GatewayRequest.TransactionType.VOID, "VOID");
    }};
    
    @Override
    public HttpUriRequest createHttpRequest(GatewayRequest r) {
    	
        // Requests with encrypted track data take the XML path, and none of the form fields below
        // apply to them.
        if ( r.hasEncryptedTrackData()) {
            return createEncryptedHttpRequest(r);
        } else {
    	
    	    FormData formData = new FormData();
    	
    	    // These fixed fields ask for a delimited reply using AuthorizeNetResponse's delimiter
    	    // and encapsulation values, so the response classes split the reply with the same
    	    // constant.
    	    formData.addPair( "x_version", "3.1" );
    	    formData.addPair( "x_delim_data", "1" );
    	    formData.addPair( "x_relay_response", "0" );
    	    formData.addPair( "x_delim_char", AuthorizeNetResponse.DELIM_VALUE );
    	    formData.addPair( "x_encap_char", AuthorizeNetResponse.ENCAP_VALUE );
    	    formData.addPair( "x_email_customer", "0" );
    	
    	    // Card-present requests add the retail market type, the wireless POS device type and
    	    // the delimited response format.
    	    if( _cardPresent ) {
    	    formData.addPair( "x_cpversion", "1.0" );
    	    formData.addPair( "x_market_type", MARKET_TYPE_RETAIL );
    	    formData.addPair( "x_device_type", DEVICE_TYPE_WIRELESS_POS );
    	    formData.addPair( "x_response_format", RESPONSE_FORMAT_DELIMITED );
    	    }
    	
    	    formData.addPair( "x_login", _loginId );
    	    formData.addPair( "x_tran_key", _transactionKey );
    	
    	    // Either the request or the gateway setting can flag the transaction as a test.
    	    if( r.isTestTransaction() || _testMode ) {
    	        formData.addPair( "x_test_request", "1" );
    	    }
    	
    	    formData.addPair("x_type", s_transactionTypeMap.get(r.getTransactionType()));

            TrackData td = r.getTrackData();
    	    // In card-present mode with track data, track 1 is sent when present and track 2
    	    // otherwise; the card number and expiration are sent only when there is no track data
    	    // or the mode is card-not-present.
    	    if (_cardPresent && td != null ) {
                String t1 = td.getTrack1Stripped();
                if (t1 != null) {
                    formData.addPair( "x_track1", t1 );
                }
                else {
                    formData.addPair( "x_track2", td.getTrack2Stripped() );
                }
    	    }
    	    else {
    	        formData.addPair( "x_card_num", r.getCardNumber() );
    	        formData.addPair( "x_exp_date", r.getCardExpiration() );
    	    }
    	    // The card code is sent on both paths.
    	    formData.addPair( "x_card_code", r.getCardCode() );
    	    formData.addPair( "x_amount", r.getTotalAmount().formattedAmountBare());
            // Tax is optional; like the total, it is sent as a bare formatted amount.
            if (r.getTaxAmount() != null) {
                formData.addPair("x_tax", r.getTaxAmount().formattedAmountBare());
            }

            String email = r.getEmail();
            if (r.getDoNotEmail()) {

                if (_cardPresent && !StringUtils.isEmpty(email)) {
                    // Card-present requests mark the email opt-out with a trailing asterisk.
                    email = String.format("%s*", email);
                }

                // Card-not-present requests add x_email_customer=0 for an opted-out customer.
                if (!_cardPresent) {
                    formData.addPair( "x_email_customer", "0" );
                }
            }

    	    formData.addPair("x_email", email );
    	    formData.addPair("x_phone", r.getPhone());
    	    formData.addPair("x_first_name", r.getFirstName());
    	    formData.addPair("x_last_name", r.getLastName());
    	    formData.addPair("x_company", r.getCompany());
    	    formData.addPair("x_address", r.getAddress());
    	    formData.addPair("x_city", r.getCity());
    	    formData.addPair("x_state", r.getState());
    	    formData.addPair("x_zip", r.getZip());
    	    formData.addPair("x_country", r.getCountry());
    	    // The invoice number carries the device-name prefix built by generateInvoiceNumber.
    	    formData.addPair("x_invoice_num", generateInvoiceNumber(r));
    	    formData.addPair("x_description", r.getDescription());
    	    formData.addPair("x_po_num", r.getPONumber());
    	    formData.addPair("x_cust_id", r.getCustomerId());
    	    
    	    // When the request refers to an earlier transaction, that transaction's gateway id is
    	    // sent under the field name for the current mode.
    	    ITransactionLogEntry refTransaction = r.getReferencedTransaction();
    	    if (refTransaction != null) {

    	        formData.addPair( _cardPresent ? REFERENCED_TRANSACTION_CP : REFERENCED_TRANSACTION_CNP,
    	        			  refTransaction.getGatewayTransactionId() );
    	
    	        // Credits also send the referenced transaction's last four card digits as
    	        // x_card_num.
    	        if(GatewayRequest.TransactionType.CREDIT == r.getTransactionType()) {
    	            formData.addPair( "x_card_num", refTransaction.getCardLastFour() );
    	        }
    	    }
    	
    	    // Posted to the endpoint chosen in the constructor.
    	    HttpPost post = new HttpPost(_gatewayAddress);
    	
    	    post.setEntity( formData.createEntity() );
    	
    	    return post;
        }

    }

    /**
     * Builds an XML authCaptureTransaction request carrying the hex-encoded raw track data; the
     * transaction type is fixed whatever r's type is, and the market and device types are fixed at
     * the same retail and wireless POS values as the form path.
     */
    private HttpUriRequest createEncryptedHttpRequest(GatewayRequest r)  {
        String url = s_developerServerLogins.contains(_loginId) ?
                AZN_URL_ENCRYPTED_TEST : AZN_URL_ENCRYPTED_PRODUCTION;

        Money tax = r.getTaxAmount();
        // When _testMode is set, a testRequest setting is spliced into transactionSettings through
        // the final %s; otherwise that slot stays empty.
        String testMode = _testMode ? "        <setting><settingName>testRequest</settingName><settingValue>1</settingValue></setting>\n" : "";

        // Text fields are XML-escaped and nulls become empty strings through defaultString, the
        // track bytes are hex-encoded and a missing tax is sent as 0.00; arguments follow the
        // order of the %s slots, so a new field needs changes in both places.
        String body = String.format(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "  <createTransactionRequest xmlns=\"AnetApi/xml/v1/schema/AnetApiSchema.xsd\">\n" +
            "    <merchantAuthentication>\n" +
            "      <name>%s</name>\n" +
            "      <transactionKey>%s</transactionKey>\n" +
            "    </merchantAuthentication>\n" +
            "    <transactionRequest>\n" +
            "      <transactionType>authCaptureTransaction</transactionType>\n" +
            "      <amount>%s</amount>\n" +
            "      <payment>\n" +
            "        <encryptedTrackData>\n" +
            "          <FormOfPayment>\n" +
            "            <Value>\n" +
            "              <Encoding>Hex</Encoding>\n" +
            "              <EncryptionAlgorithm>TDES</EncryptionAlgorithm>\n" +
            "              <Scheme>\n" +
            "                <DUKPT>\n" +
            "                  <Operation>DECRYPT</Operation>\n" +
            "                  <Mode><Data>1</Data></Mode>\n" +
            "                  <DeviceInfo><Description>4649443D4944544543482E556E694D61672E416E64726F69642E53646B7631</Description></DeviceInfo>\n" +
            "                  <EncryptedData><Value>%s</Value></EncryptedData>\n" +
            "                </DUKPT>\n" +
            "              </Scheme>\n" +
            "            </Value>\n" +
            "          </FormOfPayment>\n" +
            "        </encryptedTrackData>\n" +
            "      </payment>\n" +
            "      <order>\n" +
            "        <invoiceNumber>%s</invoiceNumber>\n" +
            "        <description>%s</description>\n" +
            "      </order>\n" +
            "      <tax><amount>%s</amount></tax>\n" +
            "      <customer><email>%s</email></customer>\n" +
            "      <billTo>\n" +
            "        <firstName>%s</firstName>\n" +
            "        <lastName>%s</lastName>\n" +
            "        <company>%s</company>\n" +
            "        <address>%s</address>\n" +
            "        <city>%s</city>\n" +
            "        <state>%s</state>\n" +
            "        <zip>%s</zip>\n" +
            "        <country>%s</country>\n" +
            "        <phoneNumber>%s</phoneNumber>\n" +
            "      </billTo>\n" +
            "      <retail>\n" +
            "        <marketType>2</marketType>\n" +
            "        <deviceType>7</deviceType>\n" +
            "      </retail>\n" +
            "      <transactionSettings>\n" +
            "        <setting><settingName>emailCustomer</settingName><settingValue>0</settingValue></setting>\n" +
            "%s" +
            "      </transactionSettings>\n" +
            "    </transactionRequest>\n" +
            "  </createTransactionRequest>",
            StringEscapeUtils.escapeXml(_loginId),
            StringEscapeUtils.escapeXml(_transactionKey),
            r.getTotalAmount().formattedAmountBare(),
            new String(Hex.encodeHex(r.getTrackData().getRawTrackData())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(generateInvoiceNumber(r))),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getDescription())),
            tax == null ? "0.00" : tax.formattedAmountBare(),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getEmail())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getFirstName())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getLastName())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getCompany())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getAddress())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getCity())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getState())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getZip())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getCountry())),
            StringEscapeUtils.escapeXml(StringUtils.defaultString(r.getPhone())),
            testMode
        );

        HttpPost request = new HttpPost(url);
        try {
            // The explicit UTF-8 charset matches the XML declaration; the checked encoding
            // exception is rethrown unchecked.
            request.setEntity(new StringEntity(body, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        request.addHeader("Content-Type", "text/xml");
        return request;
    }

    @Override
    public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
        // Uses the same checks as createHttpRequest: encrypted track data first, then card-present
        // mode, so each reply is parsed in the format its request asked for.
        return gatewayRequest.hasEncryptedTrackData() ? new AuthorizeNetEncryptedResponse(responseData) :
                _cardPresent ? new AuthorizeNetCPResponse(responseData) : new AuthorizeNetCNPResponse(responseData);
    }

	@Override
	public Currency getCurrency() {
        // The currency comes from the gateway metadata for the card-present or card-not-present
        // variant.
        String key = _cardPresent ? GATEWAY_TYPE_AZNET_CP : GATEWAY_TYPE_AZNET;
        GatewayMetadata meta = GatewayMetadata.getMetadata(key);
        return meta.getDefaultCurrency();
	}

    /**
     * Returns the device name to be used with gateway requests.
     */
    public String getDeviceName() {
        return _deviceName;
    }

    /**
     * @return True if requests should be flagged as test requests.
     */
    @Override
    public boolean isTestMode() {
        return _testMode;
    }

    @Override
    public boolean isTestServer() {
        // True only when the constructor picked the delimited test endpoint.
        return _gatewayAddress.equals(AZN_URL_TEST);
    }

    @Override
    protected boolean settingsMatches(Gateway o) {
        // The cast assumes o is an AuthorizeNetGateway; the test-mode flag is not part of the
        // comparison.
        AuthorizeNetGateway g = (AuthorizeNetGateway) o;
        return _cardPresent == g._cardPresent
            && ObjectUtils.equals(_gatewayAddress, g._gatewayAddress)
            && ObjectUtils.equals(_loginId, g._loginId)
            && ObjectUtils.equals(_transactionKey, g._transactionKey)
            && ObjectUtils.equals(getDeviceName(), g.getDeviceName());
    }

    @Override
    public boolean shouldTryVoidForFullRefund() {
        return true;
    }

    @Override
    public String testAccountErrorForResponse(GatewayResponse response) {
        // Returns null for a successful response; a failed one maps credential-related reason
        // codes to localized messages and otherwise reuses the gateway's own message.
        String errorMessage = null;
        if (!response.isSuccess()) {
            // The cast requires a response built by createGatewayResponse of this class.
            AuthorizeNetResponse aznetResponse = (AuthorizeNetResponse) response;
            String reasonCode = aznetResponse.getResponseReasonCode();
            if (reasonCode.equals(REASON_BAD_LOGIN_ID)) {
                errorMessage = Utils.getString(R.string.aznet_bad_login_id);
            } else if (reasonCode.equals(REASON_BAD_TRANSACTION_KEY)) {
                errorMessage = Utils.getString(R.string.aznet_bad_transaction_key);
            } else if (reasonCode.equals(REASON_BAD_CREDENTIALS)) {
                errorMessage = Utils.getString(R.string.aznet_bad_credentials);
            } else {
                // The anchored pattern removes only a leading prefix, e.g. "(TESTMODE) Declined"
                // becomes "Declined".
                errorMessage = response.getErrorMessage().replaceFirst("^\\(TESTMODE\\) ", "");
            }
        }
        return errorMessage;
    }

    @Override
    public String troubleshootingDescription() {
        // Appends the endpoint, the card-present flag and the device name to the base description.
        return super.troubleshootingDescription() + "\n" +
            String.format("GatewayAddress = %s\nIsCardPresent = %s\n" +
                          "DeviceName = %s", _gatewayAddress, Boolean.toString(_cardPresent), getDeviceName());
    }

    /**
     * Prefixes the request's invoice number with the device name, trimmed so the result fits 20
     * characters including one separating space; e.g. invoice "12345" leaves 20-1-5 = 14
     * characters, and device "Register-7" becomes "Register7", giving "Register7 12345".
     */
    private String generateInvoiceNumber(GatewayRequest request) {
        String invoiceNumber = request.getInvoiceNumber();
        // Without a device name, the invoice number is returned unchanged, null included.
        if (!StringUtils.isEmpty(_deviceName)) {
            final int maxInvoiceNumberLength = 20;
            int maxDeviceNameLength;
            if (StringUtils.isEmpty(invoiceNumber)) {
                maxDeviceNameLength = maxInvoiceNumberLength;
            } else {
                // Subtract 1 space for separator.
                maxDeviceNameLength = Math.max((maxInvoiceNumberLength - 1) - invoiceNumber.length(), 0);
            }

            // Keeps only letters, digits and spaces, then trims the ends.
            String deviceName = _deviceName.replaceAll("[^A-Za-z0-9 ]", "").trim();
            // An invoice of 19 or more characters leaves a limit of 0, so the device name becomes
            // empty and the invoice is kept as it is.
            if (deviceName.length() >= maxDeviceNameLength) {
                deviceName = deviceName.substring(0, maxDeviceNameLength);
            }

            // An empty invoice is replaced by the device name alone, up to 20 characters.
            if (StringUtils.isEmpty(invoiceNumber)) {
                invoiceNumber = deviceName;
            } else if (!StringUtils.isEmpty(deviceName)) {
                invoiceNumber = deviceName + " " + invoiceNumber;
            }
        }

        return invoiceNumber;
    }

}
