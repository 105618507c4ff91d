/*
 * Builds each gateway type from GatewayMetadata's test settings and checks the request it creates
 * and how it reads replies; apart from the last test, nothing is sent. requests() sets _gateway
 * and leaves _request as a keyed sale. reply(), approved() and refused() pass both to
 * createGatewayResponse, so each test calls requests() before those helpers. Form bodies are
 * URL-decoded before comparison, so expectations are written as plain text. Expected error texts
 * are built from the app's string resources with String.format, so they follow any edit to those
 * strings. Two tests check that every type builds in a currency it supports, one that non-Latin-1
 * names reach the body as UTF-8, and the last checks that a 404 hands its pooled connection back.
 */
package com.welrinix.ifterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.util.Currency;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each gateway type as the app builds it from its metadata: the request it sends for a keyed and
 * a swiped sale, and its reading of an approved, a declined and an error reply in its gateway's
 * own format.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaysTest {

    /**
     * Track 1 runs up to the first ? and track 2 follows the ;. Several tests cut at ; to get
     * track 1 with its % and ? still on, while others expect the sentinels stripped, as in
     * x_track1=B411....
     */
    static final String TRACKS = "%B4111111111111111^LEE/ANN^30121010000000000000?;4111111111111111=30121010000000000000?";
    /**
     * Opening of a SOAP envelope and body for the reply bodies of SOAP-based types; END_SOAP
     * closes both elements in reverse order.
     */
    static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    static final String END_SOAP = "</soap:Body></soap:Envelope>";

    /**
     * Shared by the helpers. requests() sets both fields; reply() reads both, and sale() reads
     * _gateway for the currency.
     */
    Gateway _gateway;
    GatewayRequest _request;

    static String str(int id) {
        return Utils.getString(id);
    }

    /**
     * Builds a sale of Money("1000") in the gateway's currency, which the bodies show as 10.00, or
     * as 1000 where a type sends minor units. _gateway must already be set. A swiped sale carries
     * only the track data, while a keyed one carries number, expiry 12/30 and code 123, so the
     * tests can check that a swiped body has no card code.
     */
    GatewayRequest sale(boolean swiped) {
        GatewayRequest request = new GatewayRequest();
        request.setSubtotalAmount(new Money("1000", _gateway.getCurrency()));
        request.setFirstName("Ann");
        request.setLastName("Lee");
        request.setZip("62701");
        request.setDescription("Cake");
        if (swiped) {
            request.setTrackData(new TrackData(TRACKS.getBytes()));
        } else {
            request.setCardNumber("4111111111111111");
            request.setCardExpiration("12/30");
            request.setCardCode("123");
        }
        return request;
    }

    /**
     * The gateway for the type, and the URL and decoded body it sends for a keyed and a swiped
     * sale, joined by a blank line.
     */
    String[] requests(String type) throws Exception {
        // i = 0 builds the keyed sale and i = 1 the swiped one, so sent[0] is keyed and sent[1]
        // swiped.
        _gateway = GatewayMetadata.getTestGateway(type);
        String[] sent = new String[2];
        for (int i = 0; i < 2; i++) {
            _request = sale(i == 1);
            HttpUriRequest http = _gateway.createHttpRequest(_request);
            // The cast expects every type's request to carry a body, as a POST does; a request
            // without one would throw here.
            String body = EntityUtils.toString(((HttpEntityEnclosingRequest) http).getEntity());
            // XML and JSON bodies are left as they are, because URL-decoding them would turn any +
            // into a space. Form bodies are decoded, so card[number] and spaced names read
            // plainly. The URI and body are joined by one newline, so expectations such as a URL
            // followed by a newline and type=sale match from the start.
            sent[i] = http.getURI() + "\n" + (body.startsWith("<") || body.startsWith("{") ? body : URLDecoder.decode(body, "UTF-8"));
        }
        // Leaves _request as a fresh keyed sale, for the reply checks that follow.
        _request = sale(false);
        return sent;
    }

    /**
     * The decoded body of a sale whose customer has an email address but asked not to be emailed.
     */
    String sentWithoutEmail() throws Exception {
        // Uses the _gateway left by the last requests() call. The address is set but
        // setDoNotEmail(true) must keep it out of the body.
        GatewayRequest request = sale(false);
        request.setEmail("ann@shop.example");
        request.setDoNotEmail(true);
        return URLDecoder.decode(EntityUtils.toString(((HttpEntityEnclosingRequest) _gateway.createHttpRequest(request)).getEntity()), "UTF-8");
    }

    GatewayResponse reply(String data) {
        return _gateway.createGatewayResponse(_request, data);
    }

    void approved(String data, String transactionId, String authorizationCode) {
        GatewayResponse response = reply(data);
        // The error message doubles as the assertion text, so a failed approval shows the
        // gateway's reason.
        assertTrue(response.getErrorMessage(), response.isSuccess());
        assertEquals(transactionId, response.getTransactionId());
        assertEquals(authorizationCode, response.getAuthorizationCode());
    }

    void refused(String data, String errorMessage) {
        GatewayResponse response = reply(data);
        assertFalse(response.isSuccess());
        assertEquals(errorMessage, response.getErrorMessage());
    }

    @Test
    public void eachOfferedCurrencyIsTheOneCharged() {
        // For every type the app offers in gateway_type_values, each supported currency set on the
        // test settings must be the currency of the gateway built from them. The settings are
        // fetched again for each currency.
        for (String type : RuntimeEnvironment.getApplication().getResources().getStringArray(com.belmenia.R.array.gateway_type_values)) {
            GatewayMetadata metadata = GatewayMetadata.getMetadata(type);
            for (Currency currency : metadata.getSupportedCurrencies()) {
                GatewaySettings settings = metadata.getTestGatewaySettings();
                settings.setCurrency(currency);
                assertEquals(type, currency, metadata.createGateway(settings).getCurrency());
            }
        }
    }

    @Test
    public void acceptiva() throws Exception {
        String[] sent = requests("acceptiva");
        // The keyed body splits 12/30 into expiry month 12 and four-digit year 2030, and sends the
        // card code.
        assertTrue(sent[0], sent[0].startsWith("https://prova.acceptiva.com/") && sent[0].contains("ccnum=4111111111111111&ccexp_mo=12&ccexp_yr=2030&ccsec=123"));
        // A swipe sends the name from the track in ANN LEE order, and no card code.
        assertTrue(sent[1], sent[1].contains("ccname=ANN LEE") && !sent[1].contains("ccsec"));
        // Replies are newline-separated key=value lines; status 000 counts as an approval.
        approved("r_status=000\nr_transid=A1\nr_authcode=OK1", "A1", "OK1");
        refused("r_status=200\nr_status_str=Declined", Utils.getString(R.string.acceptiva_generic_error, "Declined", "200"));
        // Field errors become bullet lines, with the field key replaced by a readable label: ccnum
        // becomes Card Number.
        refused("r_status=500\nr_status_str=Data error\nr_error_fld[0]=ccnum\nr_error_str[0]=Invalid",
                Utils.getString(R.string.acceptiva_extended_error, "Data error", "500", "\u2022 Invalid (Card Number)\n"));
        // Status 400 has a fixed message of its own and needs no status text.
        refused("r_status=400", str(R.string.acceptiva_bad_page_id));
    }

    @Test
    public void authorizeNetCardNotPresent() throws Exception {
        String[] sent = requests("authorize_net");
        // The keyed expiry 12/30 is sent as 1230.
        assertTrue(sent[0], sent[0].startsWith("https://test.authorize.net/") && sent[0].contains("x_card_num=4111111111111111&x_exp_date=1230&x_card_code=123"));
        // This type sends the card number even for a swipe, and never track 1.
        assertTrue(sent[1], sent[1].contains("x_card_num=4111111111111111") && !sent[1].contains("x_track1"));
        // Pipe-separated reply: the first field is the result, the fifth the authorization code
        // and the seventh the transaction ID, 2001 here.
        approved("1|1|1|This transaction has been approved.|AUTH01|Y|2001", "2001", "AUTH01");
        // The error text is filled with the message and the first three fields, 2, 1 and 2.
        refused("2|1|2|This transaction has been declined.||N|2002",
                String.format(str(R.string.aznet_cnp_error_message), "This transaction has been declined.", "2", "1", "2"));
        // The value 54 in the third field maps to the unsettled-credit message instead of the
        // generic one.
        refused("3|1|54|The referenced transaction does not meet the criteria for issuing a credit.", str(R.string.unsettled_credit));
    }

    @Test
    public void authorizeNetCardPresent() throws Exception {
        String[] sent = requests("authorize_net_cp");
        // The card-present type marks its body with x_cpversion=1.0 and sends the card number for
        // a keyed sale.
        assertTrue(sent[0], sent[0].contains("x_cpversion=1.0") && sent[0].contains("x_card_num=4111111111111111"));
        // A swipe sends track 1 without its leading % and no card number.
        assertTrue(sent[1], sent[1].contains("x_track1=B4111111111111111^LEE/ANN^30121010000000000000") && !sent[1].contains("x_card_num"));
        // Replies start with the version field, which moves everything one place: the result is
        // second, the authorization code fifth and the transaction ID eighth, 3001 here.
        approved("1.0|1|1|This transaction has been approved.|AUTH01|Y|M|3001", "3001", "AUTH01");
        // The error text takes the message plus the second and third fields, 2 and 2.
        refused("1.0|2|2|This transaction has been declined.||N||3002",
                String.format(str(R.string.aznet_cp_error_message), "This transaction has been declined.", "2", "2"));
        refused("1.0|3|6|The credit card number is invalid.||P||0",
                String.format(str(R.string.aznet_cp_error_message), "The credit card number is invalid.", "3", "6"));
    }

    @Test
    public void beanstream() throws Exception {
        String[] sent = requests("beanstream");
        assertTrue(sent[0], sent[0].startsWith("https://www.beanstream.com/") && sent[0].contains("trnCardNumber=4111111111111111") && sent[0].contains("trnCardCvd=123"));
        assertTrue(sent[1], sent[1].contains("trnCardOwner=ANN LEE") && !sent[1].contains("trnCardCvd"));
        // The test settings for this type build a gateway in CAD, not USD.
        assertEquals(Money.CAD, _gateway.getCurrency());
        approved("trnApproved=1&trnId=10000001&authCode=TEST&messageId=1&messageText=Approved", "10000001", "TEST");
        // messageId 7 maps to the fixed declined text, with the id still shown as the code.
        refused("trnApproved=0&messageId=7&messageText=DECLINE",
                String.format(str(R.string.beanstream_error_message), str(R.string.beanstream_card_declined_error_message), "7"));
        // The percent-encoded <b> tags in messageText are decoded and then dropped, leaving
        // Invalid card number.
        refused("trnApproved=0&messageId=52&messageText=%3Cb%3EInvalid%3C%2Fb%3E card number",
                String.format(str(R.string.beanstream_error_message), "Invalid card number", "52"));
    }

    @Test
    public void bluefin() throws Exception {
        String[] sent = requests("bluefin");
        assertTrue(sent[0], sent[0].startsWith("https://cert.quickswipe.com/") && sent[0].contains("card_verification=123"));
        // A swipe sends track 1 with both sentinels, exactly the part of TRACKS before the ;.
        assertTrue(sent[1], sent[1].contains("card_track1=" + TRACKS.substring(0, TRACKS.indexOf(';'))));
        approved("transaction_id=BF1&authorization_code=OK1&authorization_message=APPROVED", "BF1", "OK1");
        // error_code 30002 has its own declined message; any other code gets the generic text with
        // the message and the code.
        refused("error=1&error_code=30002&error_message=Declined", str(R.string.bluefin_declined_error_message));
        refused("error=1&error_code=99999&error_message=Gateway busy", String.format(str(R.string.bluefin_generic_error_message), "Gateway busy", "99999"));
    }

    @Test
    public void bluePay() throws Exception {
        String[] sent = requests("bluepay");
        // MODE=TEST follows from the test settings being in test mode.
        assertTrue(sent[0], sent[0].startsWith("https://secure.bluepay.com/") && sent[0].contains("PAYMENT_ACCOUNT=4111111111111111") && sent[0].contains("MODE=TEST"));
        // A swipe sends the whole of TRACKS, both tracks, and no account number.
        assertTrue(sent[1], sent[1].contains("SWIPE=" + TRACKS) && !sent[1].contains("PAYMENT_ACCOUNT"));
        approved("STATUS=1&TRANS_ID=BP1&AUTH_CODE=OK1&MESSAGE=Approved", "BP1", "OK1");
        // STATUS 0 is a decline. STATUS E with SECURITY ERROR maps to the bad-credentials message.
        refused("STATUS=0&MESSAGE=Declined", str(R.string.bluepay_declined_error_message));
        refused("STATUS=E&MESSAGE=SECURITY ERROR", str(R.string.bluepay_invalid_credentials_error_message));
    }

    @Test
    public void braintree() throws Exception {
        String[] sent = requests("braintree");
        assertTrue(sent[0], sent[0].startsWith("https://sandbox.braintreegateway.com/") && sent[0].contains("<number>4111111111111111</number>")
                && sent[0].contains("<cvv>123</cvv>"));
        // A swipe sends the name from the track, and no CVV element.
        assertTrue(sent[1], sent[1].contains("<cardholder-name>ANN LEE</cardholder-name>") && !sent[1].contains("<cvv>"));
        approved("<transaction><id>bt1</id><processor-authorization-code>OK1</processor-authorization-code></transaction>", "bt1", "OK1");
        // With no listed errors, the top-level message is shown with the processor response code.
        refused("<api-error-response><message>Do Not Honor</message><transaction><processor-response-code>2000</processor-response-code></transaction></api-error-response>",
                String.format(str(R.string.braintree_error_message), "Do Not Honor", "2000"));
        // A listed validation error beats the top-level message x, supplying both the message and
        // the code 81715.
        refused("<api-error-response><errors><error><code>81715</code><message>Credit card number is invalid.</message></error></errors><message>x</message></api-error-response>",
                String.format(str(R.string.braintree_error_message), "Credit card number is invalid.", "81715"));
    }

    /**
     * A reply with a code and message, card AVS data and transaction IDs. Only the code decides
     * approval: the same body with code 20 is refused.
     */
    static String element(String code, String message) {
        return "<CreditCardSaleResponse xmlns=\"https://transaction.elementexpress.com\"><Response><ExpressResponseCode>" + code
                + "</ExpressResponseCode><ExpressResponseMessage>" + message + "</ExpressResponseMessage><Card><AVSResponseCode>Y</AVSResponseCode></Card>"
                + "<Transaction><TransactionID>E1</TransactionID><ApprovalNumber>OK1</ApprovalNumber></Transaction></Response></CreditCardSaleResponse>";
    }

    @Test
    public void elementExpress() throws Exception {
        String[] sent = requests("element");
        // The URL is followed straight by the XML body. ApplicationID 1234 comes from the test
        // settings.
        assertTrue(sent[0], sent[0].startsWith("https://certtransaction.elementexpress.com/\n<CreditCardSale xmlns=\"https://transaction.elementexpress.com\">")
                && sent[0].contains("<CardNumber>4111111111111111</CardNumber>") && sent[0].contains("<ApplicationID>1234</ApplicationID>"));
        // A swipe sends track 2 without its sentinels, and no card number.
        assertTrue(sent[1], sent[1].contains("<Track2Data>4111111111111111=30121010000000000000</Track2Data>") && !sent[1].contains("<CardNumber>"));
        approved(element("0", "Approved"), "E1", "OK1");
        refused(element("20", "Declined"), String.format(str(R.string.element_error_message), "Declined", "20"));
        refused(element("103", "Invalid account"), String.format(str(R.string.element_error_message), "Invalid account", "103"));
        // Without the Card element, the AVS and card-code results are null rather than empty
        // strings.
        GatewayResponse noCard = reply(element("0", "Approved").replace("<Card><AVSResponseCode>Y</AVSResponseCode></Card>", ""));
        assertNull(noCard.getAvsResponse());
        assertNull(noCard.getCardCodeResponse());
    }

    @Test
    public void firstData() throws Exception {
        String[] sent = requests("firstdata");
        // The keyed expiry 12/30 is sent as 1230, and the card code goes in VerificationStr2.
        assertTrue(sent[0], sent[0].startsWith("https://api.demo.globalgatewaye4.firstdata.com/") && sent[0].contains("<Card_Number>4111111111111111</Card_Number><Expiry_Date>1230</Expiry_Date>")
                && sent[0].contains("<VerificationStr2>123</VerificationStr2>"));
        assertTrue(sent[1], sent[1].contains("<CardHoldersName>ANN LEE</CardHoldersName>") && !sent[1].contains("VerificationStr2"));
        approved("<?xml version=\"1.0\"?><TransactionResult><Transaction_Approved>true</Transaction_Approved><Transaction_Tag>FD1</Transaction_Tag>"
                + "<Authorization_Num>OK1</Authorization_Num></TransactionResult>", "FD1", "OK1");
        // An unapproved reply that is not a gateway error takes its text and code from the bank
        // fields, 605 here.
        refused("<?xml version=\"1.0\"?><TransactionResult><Transaction_Approved>false</Transaction_Approved><Transaction_Error>false</Transaction_Error>"
                + "<EXact_Resp_Code>00</EXact_Resp_Code><Bank_Resp_Code>605</Bank_Resp_Code><Bank_Message>Invalid Expiration Date</Bank_Message></TransactionResult>",
                String.format(str(R.string.firstdata_generic_error_message), "Invalid Expiration Date", "605"));
        // Plain-text replies that are not XML are recognized too: one maps to the credentials
        // message, the other to the card-number message.
        refused("Unauthorized Request. Bad or missing credentials.", str(R.string.firstdata_invalid_credentials_error_message));
        refused("Bad Request (22) - Invalid Credit Card Number", str(R.string.firstdata_invalid_card_number_error_message));
    }

    /**
     * Wraps a result in the keyed sale's reply elements. The reply checks use the keyed form
     * because requests() leaves _request keyed.
     */
    static String merchantWare(String result) {
        return SOAP + "<Level2SaleKeyedResponse><Level2SaleKeyedResult>" + result + "</Level2SaleKeyedResult></Level2SaleKeyedResponse>" + END_SOAP;
    }

    @Test
    public void merchantWare() throws Exception {
        String[] sent = requests("merchantware");
        assertTrue(sent[0], sent[0].contains("<Level2SaleKeyed xmlns=\"http://schemas.merchantwarehouse.com/merchantware/40/Credit/\">")
                && sent[0].contains("<cardNumber>4111111111111111</cardNumber>"));
        // A swipe switches to the Level2Sale operation and sends all of TRACKS as track data.
        assertTrue(sent[1], sent[1].contains("<Level2Sale xmlns=") && sent[1].contains("<trackData>" + TRACKS + "</trackData>"));
        approved(merchantWare("<ApprovalStatus>APPROVED</ApprovalStatus><Token>MW1</Token><AuthorizationCode>OK1</AuthorizationCode>"), "MW1", "OK1");
        // ApprovalStatus packs status;code;text together. DECLINED maps to a fixed message, while
        // FAILED shows its text and code, here gateway down and 9999.
        refused(merchantWare("<ApprovalStatus>DECLINED;1012;decline</ApprovalStatus>"), str(R.string.merchantware_declined_error_message));
        refused(merchantWare("<ApprovalStatus>FAILED;9999;gateway down</ApprovalStatus>"), String.format(str(R.string.merchantware_error_message), "gateway down", "9999"));
        // A SOAP fault's faultstring is shown unchanged. An empty faultstring must still count as
        // a failure.
        refused(SOAP + "<soap:Fault><faultstring>Invalid credentials</faultstring></soap:Fault>" + END_SOAP, "Invalid credentials");
        assertFalse(reply(SOAP + "<soap:Fault><faultstring></faultstring></soap:Fault>" + END_SOAP).isSuccess());
    }

    @Test
    public void nmiAndVerifi() throws Exception {
        // Both types share the same URL and request format, so one set of expectations runs for
        // each.
        for (String type : new String[] { "nmi", "verifi" }) {
            String[] sent = requests(type);
            // amount=10.00 comes from the subtotal 1000, and the currency is USD.
            assertTrue(sent[0], sent[0].startsWith("https://secure.networkmerchants.com/api/transact.php\ntype=sale&ccnumber=4111111111111111&ccexp=1230&cvv=123&amount=10.00&currency=USD"));
            // A swipe sends track 1 with its sentinels, and no card number.
            assertTrue(sent[1], sent[1].contains("track_1=" + TRACKS.substring(0, TRACKS.indexOf(';'))) && !sent[1].contains("ccnumber"));
            approved("response=1&responsetext=SUCCESS&authcode=123456&transactionid=N1&avsresponse=Y&cvvresponse=M&response_code=100", "N1", "123456");
            refused("response=2&responsetext=DECLINE&response_code=200", String.format(str(R.string.nmi_error_message), "DECLINE", "200"));
            // An error reply with many empty fields still gives its text and code, 300 here.
            refused("response=3&responsetext=Authentication Failed&authcode=&transactionid=&avsresponse=&cvvresponse=&orderid=&type=sale&response_code=300", String.format(str(R.string.nmi_error_message), "Authentication Failed", "300"));
            assertFalse(sentWithoutEmail().contains("email="));
        }
    }

    @Test
    public void paypal() throws Exception {
        String[] sent = requests("paypal");
        // Expiry 12/30 becomes 122030, month then four-digit year. The card type Visa is derived
        // from the number, since the sale never sets one.
        assertTrue(sent[0], sent[0].startsWith("https://api-3t.sandbox.paypal.com/nvp\nUSER=test_api_username&PWD=test_api_password&SIGNATURE=test_api_signature")
                && sent[0].contains("METHOD=DoDirectPayment&PAYMENTACTION=Sale&AMT=10.00&CURRENCYCODE=USD&CREDITCARDTYPE=Visa&ACCT=4111111111111111&EXPDATE=122030&CVV2=123"));
        // A swipe still sends an account number and expiry taken from the track, with the first
        // name ANN.
        assertTrue(sent[1], sent[1].contains("ACCT=4111111111111111&EXPDATE=122030&FIRSTNAME=ANN"));
        // This reply has no authorization code, so an empty string is expected, not null.
        approved("ACK=Success&TRANSACTIONID=PP1&AVSCODE=X&CVV2MATCH=M&CORRELATIONID=c1", "PP1", "");
        refused("ACK=Failure&L_ERRORCODE0=15005&L_LONGMESSAGE0=This%20transaction%20was%20declined.",
                String.format(str(R.string.paypal_error_message), "This transaction was declined.", "15005"));
        // Each numbered error pair is formatted on its own, and the results are joined with the
        // separator string, pair 0 first.
        refused("ACK=Failure&L_ERRORCODE0=10002&L_LONGMESSAGE0=Security%20header%20is%20not%20valid&L_ERRORCODE1=10004&L_LONGMESSAGE1=Invalid%20amount",
                String.format(str(R.string.paypal_error_message), "Security header is not valid", "10002") + str(R.string.paypal_error_code_separator)
                        + String.format(str(R.string.paypal_error_message), "Invalid amount", "10004"));
    }

    @Test
    public void payTrace() throws Exception {
        String[] sent = requests("paytrace");
        // Everything goes into one PARMLIST value as NAME~value pairs, each ending in |. Expiry
        // 12/30 is split into EXPMNTH 12 and EXPYR 30.
        assertTrue(sent[0], sent[0].startsWith("https://paytrace.com/api/default.pay\nPARMLIST=UN~demo123|PSWD~demo123|TERMS~Y|METHOD~ProcessTranx|TRANXTYPE~Sale|CC~4111111111111111|EXPMNTH~12|EXPYR~30|CSC~123|AMOUNT~10.00|"));
        // The expectation swaps any | in TRACKS for a space, to match a body where | separates the
        // pairs.
        assertTrue(sent[1], sent[1].contains("|SWIPE~" + TRACKS.replace('|', ' ') + "|") && !sent[1].contains("|CC~"));
        // The body ends with the integrator ID and TEST~Y, which goes with the gateway being in
        // test mode.
        assertTrue(sent[0], sent[0].endsWith("|INTEGRATORID~" + str(R.string.paytrace_integrator_id) + "|TEST~Y|") && _gateway.isTestMode());
        approved("RESPONSE~101. Your transaction was successfully approved.|TRANSACTIONID~PT1|APPCODE~TAS123|APPMSG~  APPROVAL TAS123|AVSRESPONSE~Full Exact Match|", "PT1", "TAS123");
        // A not-approved RESPONSE is refused with the APPMSG text, minus its leading spaces.
        refused("RESPONSE~101. Your transaction was not approved.|TRANSACTIONID~PT2|APPCODE~|APPMSG~  DECLINED|",
                String.format(str(R.string.paytrace_app_message_error_response), "DECLINED"));
        // Several ERROR pairs are joined with a single space into one message.
        refused("ERROR~35. Please provide a valid Credit Card Number.|ERROR~43. Please provide a valid Expiration Month.|",
                String.format(str(R.string.paytrace_generic_error_response), "35. Please provide a valid Credit Card Number. 43. Please provide a valid Expiration Month."));
        // A reply with no pairs it recognizes gets the invalid-response text.
        refused("<html>Service unavailable</html>", str(R.string.paytrace_invalid_response));
    }

    @Test
    public void pin() throws Exception {
        String[] sent = requests("pin");
        // The JSON amount is 1000 in minor units, and the currency is AUD, from this type's test
        // settings.
        assertTrue(sent[0], sent[0].startsWith("https://test-api.pin.net.au/1/charges\n{\"amount\":\"1000\",\"currency\":\"AUD\"") && sent[0].contains("\"cvc\":\"123\""));
        assertTrue(sent[1], sent[1].contains("\"name\":\"ANN LEE\"") && !sent[1].contains("cvc"));
        approved("{\"response\":{\"token\":\"ch_1\"}}", "ch_1", "");
        // A declined card shows only the error description.
        refused("{\"error\":\"card_declined\",\"error_description\":\"The card was declined\",\"messages\":[]}", "The card was declined");
        // An invalid card number adds its own message on a new line after the description.
        refused("{\"error\":\"invalid_resource\",\"error_description\":\"One or more parameters were missing or invalid\","
                + "\"messages\":[{\"code\":\"card_number_invalid\",\"message\":\"Card number is not valid\"}]}",
                "One or more parameters were missing or invalid\n" + str(R.string.pin_invalid_card_number_error_message));
        // unauthenticated maps to the credentials message, whatever the description says.
        refused("{\"error\":\"unauthenticated\",\"error_description\":\"Not authorised\"}", str(R.string.pin_invalid_credentials_error_message));
    }

    /**
     * Builds a reply body from a summary part and a result part, so one helper covers both
     * request-level and card-level outcomes.
     */
    static String quantum(String summary, String result) {
        return "<QGWRequest><ResponseSummary>" + summary + "</ResponseSummary><Result>" + result + "</Result></QGWRequest>";
    }

    @Test
    public void quantum() throws Exception {
        String[] sent = requests("quantum");
        assertTrue(sent[0], sent[0].contains("<QGWRequest><Authentication><GatewayLogin>test_gateway_login</GatewayLogin><GatewayKey>test_restrict_key</GatewayKey></Authentication>")
                && sent[0].contains("<CreditCardNumber>4111111111111111</CreditCardNumber>"));
        // This type sends the card number for a swipe as well.
        assertTrue(sent[1], sent[1].contains("<CreditCardNumber>4111111111111111</CreditCardNumber>"));
        approved(quantum("<Status>Success</Status>", "<Status>APPROVED</Status><TransactionID>Q1</TransactionID><AuthorizationCode>OK1</AuthorizationCode>"), "Q1", "OK1");
        // A decline whose FailReason is INVALID CARD maps to the card-number message.
        refused(quantum("<Status>Success</Status>", "<Status>DECLINED</Status><FailReason>INVALID CARD</FailReason>"), str(R.string.quantum_invalid_card_number_error_message));
        // A failed summary refuses the sale even when the result is empty, with the login message.
        refused(quantum("<Status>ERROR</Status><StatusDescription>Invalid Gateway Login!!</StatusDescription>", ""), str(R.string.quantum_invalid_login_error_message));
    }

    /**
     * The reply's result table sits inside a diffgram inside the keyed sale's result element.
     */
    static String sage(String table) {
        return SOAP + "<BANKCARD_RETAIL_KEYED_SALE_WITH_AVSResponse><BANKCARD_RETAIL_KEYED_SALE_WITH_AVSResult>"
                + "<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><NewDataSet><Table1>" + table
                + "</Table1></NewDataSet></diffgr:diffgram></BANKCARD_RETAIL_KEYED_SALE_WITH_AVSResult></BANKCARD_RETAIL_KEYED_SALE_WITH_AVSResponse>" + END_SOAP;
    }

    @Test
    public void sage() throws Exception {
        String[] sent = requests("sage");
        assertTrue(sent[0], sent[0].contains("<BANKCARD_RETAIL_KEYED_SALE_WITH_AVS xmlns=\"https://www.sagepayments.net/web_services/vterm_extensions/TRANSACTION_PROCESSING\">")
                && sent[0].contains("<C_CARDNUMBER>4111111111111111</C_CARDNUMBER><C_EXP>1230</C_EXP>") && sent[0].contains("<T_APPLICATION_ID>DEMO</T_APPLICATION_ID>"));
        // A swipe uses the swiped-sale operation and sends all of TRACKS.
        assertTrue(sent[1], sent[1].contains("<BANKCARD_RETAIL_SWIPED_SALE ") && sent[1].contains("<T_TRACKDATA>" + TRACKS + "</T_TRACKDATA>"));
        GatewayResponse response = reply(sage("<APPROVAL_INDICATOR>A</APPROVAL_INDICATOR><REFERENCE>S1</REFERENCE><AVS_INDICATOR> Y </AVS_INDICATOR>"));
        assertTrue(response.isSuccess());
        assertEquals("S1", response.getTransactionId());
        // The AVS indicator is trimmed, so " Y " reads as Y.
        assertEquals("Y", response.getAvsResponse());
        // Each of these two refusals maps to its own fixed message, declined and card expired,
        // instead of showing the raw text.
        refused(sage("<APPROVAL_INDICATOR>X</APPROVAL_INDICATOR><CODE>000004</CODE><MESSAGE>DECLINED</MESSAGE>"), str(R.string.sage_declined_error_message));
        refused(sage("<APPROVAL_INDICATOR>X</APPROVAL_INDICATOR><CODE>000000</CODE><MESSAGE>CARD EXP. </MESSAGE>"), str(R.string.sage_card_expired_error_message));
        // A SOAP fault shows its faultstring unchanged.
        refused(SOAP + "<soap:Fault><faultstring>Server was unable to process request.</faultstring></soap:Fault>" + END_SOAP, "Server was unable to process request.");
    }

    @Test
    public void stripe() throws Exception {
        String[] sent = requests("stripe");
        // A keyed sale posts bracketed card fields to the tokens endpoint, card code included.
        assertTrue(sent[0], sent[0].startsWith("https://api.stripe.com/v1/tokens\n") && sent[0].contains("card[number]=4111111111111111") && sent[0].contains("card[cvc]=123"));
        // A swipe sends all of TRACKS as swipe_data, and no card number.
        assertTrue(sent[1], sent[1].contains("card[swipe_data]=" + TRACKS) && !sent[1].contains("card[number]"));
        // The approval takes its transaction ID from id; there is no authorization code.
        approved("{\"id\":\"ch_1\",\"card\":{\"cvc_check\":\"pass\"}}", "ch_1", "");
        // A card_declined error and an already-refunded request error each map to a fixed message.
        refused("{\"error\":{\"type\":\"card_error\",\"code\":\"card_declined\",\"message\":\"Your card was declined.\"}}", str(R.string.stripe_card_declined_error_message));
        refused("{\"error\":{\"type\":\"invalid_request_error\",\"message\":\"Charge ch_1 has already been refunded.\"}}", str(R.string.stripe_already_refunded_error_message));
    }

    @Test
    public void transFirst() throws Exception {
        String[] sent = requests("transfirst");
        // This type sends the name as typed, Ann Lee, rather than the uppercase form from a track.
        assertTrue(sent[0], sent[0].startsWith("https://ws.cert.transfirst.com/creditcard.asmx/CCSale\nMerchantID=34702&RegKey=test_reg_key")
                && sent[0].contains("CVV2=123&CardHolderName=Ann Lee&CardNumber=4111111111111111&Expiration=1230"));
        assertTrue(sent[1], sent[1].contains("TrackData=" + TRACKS));
        approved("<CCSaleResponse><TransID>TF1</TransID><AuthCode>OK1</AuthCode><Message></Message></CCSaleResponse>", "TF1", "OK1");
        refused("<CCSaleResponse><TransID>TF2</TransID><Message>Do Not Honor</Message></CCSaleResponse>", "Do Not Honor");
        // A reply with a message but no TransID counts as a network error.
        GatewayResponse error = reply("<CCSaleResponse><Message>Network Err</Message></CCSaleResponse>");
        assertTrue(error.isNetworkError());
        GatewayTask task = new GatewayTask(_gateway, _request);
        // The error reply is set straight into the task's field, so onPostExecute can be checked
        // without any request.
        task._gatewayResponse = error;
        task.onPostExecute(null);
        // The task must report NETWORK_ERROR and pass on the gateway's message as its own.
        assertEquals(GatewayTask.Status.NETWORK_ERROR, task.getGatewayTaskStatus());
        assertEquals("Network Err", task.getErrorMessage());
        HttpEntityEnclosingRequest http = (HttpEntityEnclosingRequest) _gateway.createHttpRequest(_request);
        // The body is form-encoded, unlike the XML types.
        assertTrue(http.getEntity().getContentType().getValue().startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void transactionExpress() throws Exception {
        String[] sent = requests("transxp");
        assertTrue(sent[0], sent[0].contains("<SendTranRequest xmlns=\"http://postilion/realtime/merchantframework/xsd/v1/\"><merc><id>7777777763</id><regKey>test_reg_key</regKey>")
                && sent[0].contains("<card><pan>4111111111111111</pan><sec>123</sec><xprDt>3012</xprDt></card>"));
        // A swipe sends track 1 without its % and ? sentinels.
        assertTrue(sent[1], sent[1].contains("<card><trk1>B4111111111111111^LEE/ANN^30121010000000000000</trk1></card>"));
        approved(SOAP + "<SendTranResponse><rspCode>00</rspCode><tranData><tranNr>TX1</tranNr><auth>OK1</auth></tranData></SendTranResponse>" + END_SOAP, "TX1", "OK1");
        // Only rspCode 05 is in the reply; the app supplies its text, Do not honor.
        refused(SOAP + "<SendTranResponse><rspCode>05</rspCode></SendTranResponse>" + END_SOAP, String.format(str(R.string.transxp_error_message), "Do not honor", "05"));
        // A fault with errorCode 50008 is shown as a hint to check the gateway credentials.
        refused(SOAP + "<soap:Fault><faultstring>fault</faultstring><detail><SystemFault><errorCode>50008</errorCode><name>AuthFault</name></SystemFault></detail></soap:Fault>" + END_SOAP,
                String.format(str(R.string.transxp_error_message), "Please verify your gateway credentials.", "50008"));
    }

    @Test
    public void usaEpay() throws Exception {
        String[] sent = requests("usa_epay");
        // The body opens with UMtestmode=1, followed by the command, card, expiry 1230, code and
        // amount 10.00.
        assertTrue(sent[0], sent[0].startsWith("https://sandbox.usaepay.com/gate\nUMtestmode=1&UMcommand=cc:sale&UMcard=4111111111111111&UMexpir=1230&UMccv2=123&UMamount=10.00"));
        // A swipe sends track 1 without its leading %, and no card number.
        assertTrue(sent[1], sent[1].contains("UMmagstripe=B4111111111111111^LEE/ANN^30121010000000000000") && !sent[1].contains("UMcard="));
        approved("UMresult=A&UMrefNum=U1&UMauthCode=OK1", "U1", "OK1");
        // A + in the form reply decodes to a space, giving Card Declined.
        refused("UMresult=D&UMerror=Card+Declined&UMerrorcode=10127", String.format(str(R.string.usaepay_generic_error), "Card Declined", "10127"));
        // Error code 00023 maps to the bad-source-key message.
        refused("UMresult=E&UMerror=Invalid+source+key&UMerrorcode=00023", str(R.string.usaepay_bad_source_key));
        // A customer who asked not to be emailed gets no UMemail field.
        assertFalse(sentWithoutEmail().contains("UMemail="));
    }

    @Test
    public void everySupportedTypeHasAGatewayInOneOfItsCurrencies() {
        // For each type in SUPPORTED_GATEWAYS, the test settings must name that type and be
        // complete and in test mode. getGateway must then give a gateway equal to one created
        // afresh, in a currency the type supports.
        for (String type : Gateway.SUPPORTED_GATEWAYS) {
            GatewayMetadata metadata = GatewayMetadata.getMetadata(type);
            GatewaySettings settings = metadata.getTestGatewaySettings();
            assertEquals(type, settings.getType());
            assertTrue(type, settings.isComplete() && settings.getTestMode());
            Gateway gateway = GatewayMetadata.getGateway(settings);
            assertEquals(type, gateway, metadata.createGateway(metadata.getTestGatewaySettings()));
            assertTrue(type, metadata.getSupportedCurrencies().contains(gateway.getCurrency()));
        }
    }

    @Test
    public void namesOutsideLatin1AreSentInUtf8() throws Exception {
        // These types write XML or JSON bodies. The raw bytes are decoded as UTF-8 and must still
        // hold a name whose first letter is outside Latin-1.
        for (String type : new String[] { "braintree", "firstdata", "merchantware", "pin", "quantum", "sage" }) {
            _gateway = GatewayMetadata.getTestGateway(type);
            GatewayRequest request = sale(false);
            request.setFirstName("\u0141ucja");
            request.setAddress("\u0141ucja");
            request.setDescription("\u0141ucja");
            byte[] body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) _gateway.createHttpRequest(request)).getEntity());
            assertTrue(type, new String(body, "UTF-8").contains("\u0141ucja"));
        }
    }

    @Test
    public void aRefusedHttpStatusGivesTheConnectionBack() throws Exception {
        // A gateway whose request always posts to a page expected to answer 404; the null reply
        // parser is never reached.
        Gateway gateway = new Gateway() {
            public HttpUriRequest createHttpRequest(GatewayRequest transaction) { return new HttpPost("https://ping.service.example/no-such-page"); }
            public GatewayResponse createGatewayResponse(GatewayRequest transaction, String responseContent) { return null; }
            protected boolean settingsMatches(Gateway other) { return false; }
            public Currency getCurrency() { return Money.USD; }
        };
        HttpParams params = new BasicHttpParams();
        // A pool of one connection with a 3000 ms wait for it. If the failed call kept its
        // connection, the second call would wait and time out instead of getting the 404.
        ConnManagerParams.setMaxTotalConnections(params, 1);
        ConnManagerParams.setTimeout(params, 3000);
        SchemeRegistry schemes = new SchemeRegistry();
        // Only https on port 443 is registered, which covers the stub's URL.
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        // Two rounds, so the second call proves the first gave its connection back to the pool.
        for (int i = 0; i < 2; i++) {
            try {
                gateway.getResponse(client, new GatewayRequest());
                fail();
            } catch (HttpResponseException expected) {
                // getResponse must turn the 404 status into an HttpResponseException, rather than
                // passing an error page on to the reply parser.
                assertEquals(404, expected.getStatusCode());
            }
        }
    }
}
