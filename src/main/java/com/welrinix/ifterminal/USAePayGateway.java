/*
 * Turns a GatewayRequest into an HTTP form POST for the USA ePay gateway and wraps the reply text
 * in a USAePayResponse. The constructor reads credentials and flags from GatewaySettings and picks
 * the sandbox or production address by checking the source key against a fixed list.
 * createHttpRequest maps the transaction type to a command and adds card, amount, customer,
 * billing and metadata fields. When a PIN is present, it also adds a hash built from the command,
 * PIN, amount, invoice number and a time seed. settingsMatches compares the same settings fields
 * to tell whether two instances are configured alike.
 */
package com.welrinix.ifterminal;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public final class USAePayGateway extends Gateway {

    /**
     * Source keys in this list are sent to the sandbox server.
     */
    static final List<String> s_developerServerLogins =
    /* @formatter:off */
            new ArrayList<String>() {
                {
                    // A source key in this list sends every request from this gateway to
                    // SANDBOX_URL; any other key goes to PRODUCTION_URL.
                    add("SANDBOX_SOURCE_KEY_PLACEHOLDER");
                }
            };
    /* @formatter:on */

    static final String SANDBOX_URL = "https://sandbox.usaepay.com/gate";
    static final String PRODUCTION_URL = "https://www.usaepay.com/gate";

    /**
     * Maps transaction types to USA ePay commands.
     */
    static final HashMap<GatewayRequest.TransactionType, String> s_transactionTypeMap =
    /* @formatter:off */
        new HashMap<GatewayRequest.TransactionType, String>() {
                {
                    // createHttpRequest looks up the command here and also puts it into the hash
                    // input, so each entry affects both the UMcommand field and the hash.
                    put(GatewayRequest.TransactionType.AUTH_CAPTURE, "cc:sale");
                    put(GatewayRequest.TransactionType.AUTH_ONLY, "cc:authonly");
                    put(GatewayRequest.TransactionType.PRIOR_AUTH_CAPTURE, "cc:capture");
                    put(GatewayRequest.TransactionType.CREDIT, "refund");
                    put(GatewayRequest.TransactionType.VOID, "creditvoid");
                }
        };
    /* @formatter:on */

    /* @formatter:off */
    static final String
        ENCRYPTION_KSN                  = "6299490926000040"; 
    /* @formatter:on */

    String _gatewayAddress;
    String _sourceKey;
    String _sourcePin;
    boolean _testMode;
    String _deviceName;

    /**
     * Validate.notEmpty throws for a null or empty login or password, so a gateway built here has
     * both a source key and a PIN before the address is chosen.
     */
    public USAePayGateway(final GatewaySettings settings) {
        Validate.notNull(settings);
        _sourceKey = Validate.notEmpty(settings.getLogin());
        _sourcePin = Validate.notEmpty(settings.getPassword());
        _testMode = settings.getTestMode();
        _deviceName = settings.getDeviceName();
        if (s_developerServerLogins.contains(_sourceKey)) {
            _gatewayAddress = SANDBOX_URL;
        } else {
            _gatewayAddress = PRODUCTION_URL;
        }
    }

    @Override
    public Currency getCurrency() {
        // The currency comes from the metadata registered for the USA ePay gateway type, not from
        // the request or the settings.
        GatewayMetadata metadata = GatewayMetadata.getMetadata(GATEWAY_TYPE_USAEPAY);
        return metadata.getDefaultCurrency();
    }

    @Override
    public HttpUriRequest createHttpRequest(GatewayRequest gatewayRequest) {
        FormData form = new FormData();

        // Test mode is set by the gateway settings or per request
        if (gatewayRequest.isTestTransaction() || _testMode) {
            form.addPair(FIELD_TEST_MODE, "1");
        }

        // Build command; need to save off for hash
        String command = s_transactionTypeMap.get(gatewayRequest.getTransactionType());
        form.addPair(FIELD_COMMAND, command);

        // Card data
        if (gatewayRequest.isSwiped()) {
            // Swiped cards send stripped track data in place of the number and expiration.
            TrackData trackData = gatewayRequest.getTrackData();
            // Prefer track 1 data, fall back to track 2
            String magStripeData = trackData.hasTrack1()? trackData.getTrack1Stripped() : trackData.getTrack2Stripped();
            form.addPair(FIELD_MAG_STRIPE_DATA, magStripeData);
        } else {
            form.addPair(FIELD_CARD_NUMBER, gatewayRequest.getCardNumber());
            form.addPair(FIELD_CARD_EXPIRATION, gatewayRequest.getCardExpiration());
        }
        // The card code is added whether the card was swiped or keyed.
        form.addPair(FIELD_CARD_CODE, gatewayRequest.getCardCode());
        // The amount string is kept in a variable because the same text goes into the hash input
        // below, so a change to its format changes the hash.
        String amountString = gatewayRequest.getTotalAmount().formattedAmountBare();
        form.addPair(FIELD_TOTAL_AMOUNT, amountString);

        // Tax is sent only when the request carries a tax amount.
        if (gatewayRequest.getTaxAmount() != null) {
            form.addPair(FIELD_TAX, gatewayRequest.getTaxAmount().formattedAmountBare());
        }

        // Customer data
        String email = gatewayRequest.getEmail();
        if (gatewayRequest.getDoNotEmail()) {
            // No address is sent, so the gateway emails no receipt.
            email = null;
        }
        form.addPair(FIELD_EMAIL, email);
        form.addPair(FIELD_BILLING_PHONE, gatewayRequest.getPhone());

        // Billing data
        form.addPair(FIELD_BILLING_FIRST_NAME, gatewayRequest.getFirstName());
        form.addPair(FIELD_BILLING_LAST_NAME, gatewayRequest.getLastName());
        form.addPair(FIELD_BILLING_COMPANY, gatewayRequest.getCompany());
        form.addPair(FIELD_BILLING_ADDRESS, gatewayRequest.getAddress());
        form.addPair(FIELD_BILLING_CITY, gatewayRequest.getCity());
        form.addPair(FIELD_BILLING_STATE, gatewayRequest.getState());
        form.addPair(FIELD_BILLING_ZIP, gatewayRequest.getZip());
        form.addPair(FIELD_BILLING_COUNTRY, gatewayRequest.getCountry());

        // Metadata
        String invoiceNumber = gatewayRequest.getInvoiceNumber();
        // The invoice number is reused in the hash input, where defaultString turns a null into an
        // empty string.
        form.addPair(FIELD_INVOICE_NUMBER, invoiceNumber);
        form.addPair(FIELD_DESCRIPTION, gatewayRequest.getDescription());
        form.addPair(FIELD_PURCHASE_ORDER_NUMBER, gatewayRequest.getPONumber());
        form.addPair(FIELD_CUSTOMER_NUMBER, gatewayRequest.getCustomerId());

        // Referenced transaction
        ITransactionLogEntry refTransaction = gatewayRequest.getReferencedTransaction();
        // Only a request that refers to an earlier transaction sends that transaction's gateway ID
        // as UMrefNum.
        if (refTransaction != null) {
            form.addPair(FIELD_REFERENCED_TRANSACTION, refTransaction.getGatewayTransactionId());
        }

        // Auth
        form.addPair(FIELD_SOURCE_KEY, _sourceKey);
        if (!StringUtils.isEmpty(_sourcePin)) {
            Date date = new Date();
            // The current time in milliseconds is the seed, and it is sent inside the hash value
            // too, so each request gets its own hash.
            String seed = String.valueOf(date.getTime());
            // The input joins command, PIN, amount, invoice number and seed with colons; for
            // example, a cc:sale with PIN 1234, amount string 12.50, no invoice and seed 1000
            // gives cc:sale:1234:12.50::1000.
            String sha1SrcStr = String.format("%s:%s:%s:%s:%s", command, _sourcePin, StringUtils.defaultString(amountString),
                StringUtils.defaultString(invoiceNumber), seed);

            try {
                String sha1Hash = Utils.computeSHA1ForString(sha1SrcStr);
                // The sent value joins a literal s, the seed, the hex digest and a literal y with
                // slashes, for example s/1000/ then the digest then /y.
                String authHash = String.format("%c/%s/%s/%c", 's', seed, sha1Hash, 'y');
                form.addPair(FIELD_HASH, authHash);
            } catch (NoSuchAlgorithmException e) {
                Log.e("Device is not capable of computing SHA1");
                // The request is sent without a hash
            }
        }

        // The form entity becomes the body of a POST to the address chosen in the constructor.
        HttpPost request = new HttpPost(_gatewayAddress);
        HttpEntity entity = form.createEntity();
        request.setEntity(entity);

        return request;
    }

    @Override
    public GatewayResponse createGatewayResponse(GatewayRequest request, String responseData) {
        // Only the raw reply text is parsed; the request argument is not used here.
        return new USAePayResponse(responseData);
    }

    @Override
    protected boolean settingsMatches(Gateway o) {
        // The cast throws ClassCastException for any other Gateway type; a match needs equal test
        // flag, address, key, PIN and device name, and ObjectUtils.equals treats two nulls as
        // equal.
        USAePayGateway gateway = (USAePayGateway)o;
        return _testMode == gateway._testMode
               && ObjectUtils.equals(_gatewayAddress, gateway._gatewayAddress)
               && ObjectUtils.equals(_sourceKey, gateway._sourceKey)
               && ObjectUtils.equals(_sourcePin, gateway._sourcePin)
               && ObjectUtils.equals(_deviceName, gateway._deviceName);
    }

    @Override
    public boolean shouldTryVoidForFullRefund() {
        return true;
    }

    @Override
    public boolean isTestMode() {
        // Reports only the settings flag; a single request can still be sent in test mode through
        // its own isTestTransaction.
        return _testMode;
    }

    @Override
    public boolean isTestServer() {
        // Derived from the address, so it follows the source key list and not the test mode flag.
        return _gatewayAddress.equals(SANDBOX_URL);
    }

    /* @formatter:off */
    static final String FIELD_COMMAND                    = "UMcommand";
    static final String FIELD_TEST_MODE                  = "UMtestmode";
    static final String FIELD_SOURCE_KEY                 = "UMkey";
    static final String FIELD_HASH                       = "UMhash";
    static final String FIELD_CUSTOMER_NUMBER            = "UMcustid";
    static final String FIELD_PURCHASE_ORDER_NUMBER      = "UMponum";
    static final String FIELD_DESCRIPTION                = "UMdescription";
    static final String FIELD_INVOICE_NUMBER             = "UMinvoice";
    static final String FIELD_TIP_AMOUNT                 = "UMtip";
    static final String FIELD_MAG_STRIPE_DATA            = "UMmagstripe";
    static final String FIELD_CARD_NUMBER                = "UMcard";
    static final String FIELD_CARD_EXPIRATION            = "UMexpir";
    static final String FIELD_CARD_PRESENT               = "UMcardpresent";
    static final String FIELD_CARD_CODE                  = "UMccv2";
    static final String FIELD_EMAIL                      = "UMemail";
    static final String FIELD_BILLING_COMPANY            = "UMbillcompany";
    static final String FIELD_BILLING_PHONE              = "UMbillphone";
    static final String FIELD_BILLING_FIRST_NAME         = "UMbillfname";
    static final String FIELD_BILLING_LAST_NAME          = "UMbilllname";
    static final String FIELD_BILLING_ADDRESS            = "UMbillstreet";
    static final String FIELD_BILLING_CITY               = "UMbillcity";
    static final String FIELD_BILLING_STATE              = "UMbillstate";
    static final String FIELD_BILLING_ZIP                = "UMbillzip";
    static final String FIELD_BILLING_COUNTRY            = "UMbillcountry";
    static final String FIELD_SUBTOTAL                   = "UMsubtotal";
    static final String FIELD_TOTAL_AMOUNT               = "UMamount";
    static final String FIELD_TAX                        = "UMtax";
    static final String FIELD_SIGNATURE                  = "UMsignature";
    static final String FIELD_REFERENCED_TRANSACTION     = "UMrefNum";
    /* @formatter:on */

}
