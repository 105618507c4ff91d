/*
 * Adapts the Acceptiva payment service to Gateway: createHttpRequest flattens a GatewayRequest
 * into form fields posted to a test or production endpoint, and createGatewayResponse wraps the
 * reply text in an AcceptivaResponse. The constructor takes the page id from the settings login
 * and the merchant account code from the password, both required non-empty. The page id also picks
 * the endpoint, and isTestServer applies the same check. Recurring options become frequency, start
 * and end fields, with dates split into month, day and year.
 */
package com.welrinix.ifterminal;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public final class AcceptivaGateway extends Gateway {

    static final String FIELD_API_VERSION = "a_version";
    static final String FIELD_TEST_TRANSACTION = "a_testtrans";
    static final String FIELD_PAYMENT_MODE = "pay";
    static final String FIELD_CARD_NUMBER = "ccnum";
    static final String FIELD_CARD_EXPIRATION_MONTH = "ccexp_mo";
    static final String FIELD_CARD_EXPIRATION_YEAR = "ccexp_yr";
    static final String FIELD_CARD_CODE = "ccsec";
    static final String FIELD_CARD_NAME = "ccname";
    static final String FIELD_GIFT_AMOUNT = "amount_20_20_amt";
    static final String FIELD_SEND_EMAIL = "a_sendemail";
    static final String FIELD_EMAIL = "email";
    static final String FIELD_PHONE = "phone";
    static final String FIELD_FIRST_NAME = "fname";
    static final String FIELD_LAST_NAME = "lname";
    static final String FIELD_ADDRESS = "address";
    static final String FIELD_ADDRESS_2 = "address2";
    static final String FIELD_CITY = "city";
    static final String FIELD_STATE = "state";
    static final String FIELD_ZIP = "zip";
    static final String FIELD_COUNTRY = "country";
    static final String FIELD_DESCRIPTION = "description";
    static final String FIELD_ID = "id";
    static final String FIELD_PAGE_ID = "a_cst";
    static final String FIELD_MERCHANT_ACCOUNT_CODE = "a_key";

    static final String FIELD_RECURRING_FREQUENCY = "amount_20_21_fcy";

    static final String FIELD_RECURRING_START_OPTION = "amount_20_22_start";
    static final String FIELD_RECURRING_START_DATE_MONTH = "amount_20_22_start_date_mon";
    static final String FIELD_RECURRING_START_DATE_DAY = "amount_20_22_start_date_day";
    static final String FIELD_RECURRING_START_DATE_YEAR = "amount_20_22_start_date_year";

    static final String FIELD_RECURRING_END_OPTION = "amount_20_23_end";
    static final String FIELD_RECURRING_END_COUNT = "amount_20_23_end_num";
    static final String FIELD_RECURRING_END_AMOUNT = "amount_20_23_end_amt";
    static final String FIELD_RECURRING_END_DATE_MONTH = "amount_20_23_end_date_mon";
    static final String FIELD_RECURRING_END_DATE_DAY = "amount_20_23_end_date_day";
    static final String FIELD_RECURRING_END_DATE_YEAR = "amount_20_23_end_date_year";

    static final String PRODUCTION_URL = "https://secure.acceptiva.com/alink/charge2.php";
    static final String TEST_URL = "https://prova.acceptiva.com/acc/secure/alink/charge2.php";

    /**
     * Matches only the whole string of two digits, slash, two digits, slash, four digits; a
     * single-digit month or any extra text fails.
     */
    static final Pattern RECURRING_DATE_PATTERN = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{4})$");

    /**
     * Only AUTH_CAPTURE has an entry here.
     */
    static final HashMap<GatewayRequest.TransactionType, String> s_transactionTypeMap = new HashMap<GatewayRequest.TransactionType, String>() {{
        put(GatewayRequest.TransactionType.AUTH_CAPTURE, "1");
    }};

    /**
     * Codes sent in the recurring frequency field; getRecurringFrequencyValue maps each
     * RecurringFrequency to one of them.
     */
    static final String RECURRING_FREQUENCY_ONE_TIME_ONLY    = "0";
    static final String RECURRING_FREQUENCY_WEEKLY           = "1";
    static final String RECURRING_FREQUENCY_EVERY_OTHER_WEEK = "2";
    static final String RECURRING_FREQUENCY_MONTHLY          = "5";
    static final String RECURRING_FREQUENCY_QUARTERLY        = "6";
    static final String RECURRING_FREQUENCY_TWICE_YEARLY     = "7";
    static final String RECURRING_FREQUENCY_YEARLY           = "8";

    // page ids that are sent to the test server
    static final List<String> s_developerServerLogins = new ArrayList<String>(){{
        add("DEVELOPER_LOGIN_1");
        add("DEVELOPER_LOGIN_2");
    }};

    /**
     * Also selects the endpoint through the developer list.
     */
    String _pageId;
    String _merchantAccountCode;
    boolean _testMode;

    public AcceptivaGateway(GatewaySettings settings) {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // an empty value, so a gateway is never built without both credentials.
        _pageId = Validate.notEmpty(settings.getLogin());
        _merchantAccountCode = Validate.notEmpty(settings.getPassword());
        _testMode = settings.getTestMode();
    }

    /**
     * Splits a date into the three given form fields; on a mismatch it logs and adds none of them.
     */
    private void addDate(FormData formData, String date, String monthField, String dayField, String yearField) {
        Matcher matcher = RECURRING_DATE_PATTERN.matcher(date);
        if (!matcher.find()) {
            Log.e("No date found for %s", date);
            return;
        }

        String month = matcher.group(1);
        String day = matcher.group(2);
        String year = matcher.group(3);

        formData.addPair(monthField, month);
        formData.addPair(dayField,   day);
        formData.addPair(yearField,  year);
    }

    @Override
    public Currency getCurrency() {
        // The currency comes from the Acceptiva gateway metadata, not from the settings.
        GatewayMetadata metadata = GatewayMetadata.getMetadata(GATEWAY_TYPE_ACCEPTIVA);
        return metadata.getDefaultCurrency();
    }

    public HttpUriRequest createHttpRequest(GatewayRequest gatewayRequest) {
        FormData formData = new FormData();
        formData.addPair(FIELD_API_VERSION, "2");

        // The test flag is sent when either the request or the gateway's test mode asks for it.
        if (gatewayRequest.isTestTransaction() || _testMode) {
            formData.addPair(FIELD_TEST_TRANSACTION, "Y");
        }

        String command = s_transactionTypeMap.get(gatewayRequest.getTransactionType());
        formData.addPair(FIELD_PAYMENT_MODE, command);
        formData.addPair(FIELD_CARD_NUMBER, gatewayRequest.getCardNumber());
        formData.addPair(FIELD_CARD_EXPIRATION_MONTH, gatewayRequest.getExpirationMonth());
        formData.addPair(FIELD_CARD_EXPIRATION_YEAR, gatewayRequest.getFourDigitExpirationYear());
        formData.addPair(FIELD_CARD_CODE, gatewayRequest.getCardCode());
        formData.addPair(FIELD_CARD_NAME, gatewayRequest.getFullName());

        String amount = gatewayRequest.getTotalAmount().formattedAmountBare();
        formData.addPair(FIELD_GIFT_AMOUNT, amount);

        // Inverted: a request that says not to email sends "0", otherwise "1".
        formData.addPair(FIELD_SEND_EMAIL, gatewayRequest.getDoNotEmail() ? "0" : "1");
        formData.addPair(FIELD_EMAIL  , gatewayRequest.getEmail());
        formData.addPair(FIELD_PHONE  , gatewayRequest.getPhone());
        formData.addPair(FIELD_FIRST_NAME, gatewayRequest.getFirstName());
        formData.addPair(FIELD_LAST_NAME , gatewayRequest.getLastName());
        formData.addPair(FIELD_ADDRESS, gatewayRequest.getAddress());
        formData.addPair(FIELD_CITY   , gatewayRequest.getCity());
        formData.addPair(FIELD_STATE  , gatewayRequest.getState());
        formData.addPair(FIELD_ZIP    , gatewayRequest.getZip());
        formData.addPair(FIELD_COUNTRY, gatewayRequest.getCountry());

        formData.addPair(FIELD_DESCRIPTION, gatewayRequest.getDescription());
        formData.addPair(FIELD_ID, gatewayRequest.getCustomerId());
        formData.addPair(FIELD_PAGE_ID, _pageId);
        formData.addPair(FIELD_MERCHANT_ACCOUNT_CODE, _merchantAccountCode);

        GatewayRequest.RecurringFrequency freq = gatewayRequest.getRecurringFrequency();
        // The frequency is always sent, including "0" for a one-time charge.
        formData.addPair(FIELD_RECURRING_FREQUENCY, getRecurringFrequencyValue(freq));

        // Start and end fields are sent only for recurring charges.
        if (freq != GatewayRequest.RecurringFrequency.ONE_TIME_ONLY) {
            String date;
            date = gatewayRequest.getRecurringStartDate();
            // No start date sends start option "0" with no date fields; a date sends "1" plus the
            // split month, day and year.
            if (StringUtils.isEmpty(date)) {
                formData.addPair(FIELD_RECURRING_START_OPTION, "0");
            } else {
                formData.addPair(FIELD_RECURRING_START_OPTION, "1");
                addDate(formData, date, FIELD_RECURRING_START_DATE_MONTH, FIELD_RECURRING_START_DATE_DAY, FIELD_RECURRING_START_DATE_YEAR);
            }

            // Each end limit that is set adds its field and overwrites the option, so the last one
            // checked wins: with count "12" and amount "100" both fields go out and the option is
            // "2".
            String option = "0";
            String s;
            s = gatewayRequest.getRecurringEndCount();
            if (!StringUtils.isEmpty(s)) {
                option = "1";
                formData.addPair(FIELD_RECURRING_END_COUNT, s);
            }

            s = gatewayRequest.getRecurringEndAmount();
            if (!StringUtils.isEmpty(s)) {
                option = "2";
                formData.addPair(FIELD_RECURRING_END_AMOUNT, s);
            }

            date = gatewayRequest.getRecurringEndDate();
            if (!StringUtils.isEmpty(date)) {
                option = "3";
                addDate(formData, date, FIELD_RECURRING_END_DATE_MONTH, FIELD_RECURRING_END_DATE_DAY, FIELD_RECURRING_END_DATE_YEAR);
            }

            formData.addPair(FIELD_RECURRING_END_OPTION, option);
        }

        // The endpoint depends only on the page id, not on _testMode.
        HttpPost request = new HttpPost(getGatewayUrl());
        request.setEntity(formData.createEntity());

        return request;
    }

    @Override
    public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
        return new AcceptivaResponse(responseData);
    }

    private String getGatewayUrl() {
        return s_developerServerLogins.contains(_pageId) ? TEST_URL : PRODUCTION_URL;
    }

    @Override
    public boolean isTestMode(){
        return _testMode;
    }

    @Override
    public boolean isTestServer() {
        return s_developerServerLogins.contains(_pageId);
    }

    /**
     * Defaults to the one-time code; a null frequency throws NullPointerException at the switch.
     */
    private String getRecurringFrequencyValue(GatewayRequest.RecurringFrequency freq) {
        String freqValue = RECURRING_FREQUENCY_ONE_TIME_ONLY;
        switch (freq) {
            case ONE_TIME_ONLY:    freqValue = RECURRING_FREQUENCY_ONE_TIME_ONLY;    break;
            case WEEKLY:           freqValue = RECURRING_FREQUENCY_WEEKLY;           break;
            case EVERY_OTHER_WEEK: freqValue = RECURRING_FREQUENCY_EVERY_OTHER_WEEK; break;
            case MONTHLY:          freqValue = RECURRING_FREQUENCY_MONTHLY;          break;
            case QUARTERLY:        freqValue = RECURRING_FREQUENCY_QUARTERLY;        break;
            case TWICE_YEARLY:     freqValue = RECURRING_FREQUENCY_TWICE_YEARLY;     break;
            case YEARLY:           freqValue = RECURRING_FREQUENCY_YEARLY;           break;
        }
        return freqValue;
    }

    @Override
    protected boolean settingsMatches(Gateway g){
        // Assumes g is an AcceptivaGateway, else ClassCastException; ObjectUtils.equals treats two
        // nulls as equal.
        AcceptivaGateway gateway = ((AcceptivaGateway)g);
        return  _testMode == gateway._testMode &&
                ObjectUtils.equals(_pageId, gateway._pageId) &&
                ObjectUtils.equals(_merchantAccountCode, gateway._merchantAccountCode);
    }

    @Override
    public boolean shouldTryVoidForFullRefund() {
        return true;
    }
}
