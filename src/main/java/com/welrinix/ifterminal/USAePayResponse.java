/*
 * Parses a USA ePay reply, sent as form-encoded text, into a key-value map and answers the
 * GatewayResponse questions from it. Each getter reads one field of the map. The status checks
 * compare the UMresult field with single-letter codes, so success means exactly A, and anything
 * else, including a missing result, counts as an error. getErrorMessage chooses its text from that
 * result and the error code.
 */
package com.welrinix.ifterminal;

import java.util.Map;

import org.apache.commons.lang3.Validate;

public final class USAePayResponse extends GatewayResponse {

    public USAePayResponse(final String responseData) {
        Validate.notNull(responseData);
        _values = FormData.parse(responseData);
    }

    @Override
    public boolean isVoid(GatewayRequest request) {
        // A response counts as a void only when the base class agrees and the returned reference
        // number equals the gateway ID of the transaction that the request refers to.
        return super.isVoid(request) && request.getReferencedTransaction().getGatewayTransactionId().equals(getTransactionId());
    }

    public String getErrorCode() {
        return _values.get(RESPONSE_ERROR_CODE);
    }

    public boolean isDeclined() {
        return CODE_DECLINED.equals(getResult());
    }

    @Override
    public String getErrorMessage() {
        String errorMessage;
        // Verification is checked before the error code, so a V result gets its own message
        // whatever error code it carries.
        if (isSuccess()) {
            errorMessage = null;
        } else if (isVerification()) {
            errorMessage = Utils.getString(R.string.usaepay_verification_error);
        } else {
            String errorCode = getErrorCode();
            // Bad source key and bad source PIN codes get dedicated messages, since they point at
            // the terminal's credentials.
            if (REASON_BAD_SOURCE_KEY.equals(errorCode)) {
                errorMessage = Utils.getString(R.string.usaepay_bad_source_key);
            } else if (REASON_BAD_SOURCE_PIN.equals(errorCode)) {
                errorMessage = Utils.getString(R.string.usaepay_bad_source_pin);
            } else {
                String formatString = Utils.getString(R.string.usaepay_generic_error);
                // Any other failure fills the generic format string with the gateway's error text
                // first and its error code second.
                errorMessage = String.format(formatString, _values.get(RESPONSE_ERROR_DESCRIPTION), errorCode);
            }
        }
        return errorMessage;
    }

    @Override
    public String getAvsResponse() {
        return _values.get(RESPONSE_AVS_RESPONSE);
    }

    @Override
    public String getCardCodeResponse() {
        return _values.get(RESPONSE_CARD_CODE_RESPONSE);
    }

    @Override
    public String getAuthorizationCode() {
        return _values.get(RESPONSE_AUTHORIZATION_CODE);
    }

    @Override
    public String getTransactionId() {
        return _values.get(RESPONSE_TRANSACTION_ID);
    }

    @Override
    public boolean isTestTransaction() {
        // Test transactions are recognised by the authorization code TESTMD rather than by any
        // flag the request set.
        return AUTHCODE_TESTMODE.equals(getAuthorizationCode());
    }

    public boolean isVerification() {
        return CODE_VERIFICATION.equals(getResult());
    }

    /**
     * Returns the result code of this API call.
     * @return The result code, or null if the response has none.
     */
    public String getResult() {
        return _values.get(RESPONSE_RESULT);
    }

    @Override
    public boolean isError() {
        // Defined as the negation of isSuccess, so declined, verification and missing results all
        // count as errors.
        return !isSuccess();
    }

    @Override
    public boolean isSuccess() {
        return CODE_APPROVED.equals(getResult());
    }

    static final String AUTHCODE_TESTMODE = "TESTMD";
    static final String REASON_BAD_SOURCE_KEY = "00023";
    static final String REASON_BAD_SOURCE_PIN = "10118";

    /* @formatter:off */
    static final String RESPONSE_RESULT              = "UMresult";
    static final String RESPONSE_RESULT_DESCRIPTION  = "UMstatus";
    static final String RESPONSE_ERROR_CODE          = "UMerrorcode";
    static final String RESPONSE_ERROR_DESCRIPTION   = "UMerror";
    static final String RESPONSE_AUTHORIZATION_CODE  = "UMauthCode";
    static final String RESPONSE_AVS_RESPONSE        = "UMavsResultCode";
    static final String RESPONSE_AVS_RESPONSE_DESCRIPTION = "UMavsResult";
    static final String RESPONSE_CARD_CODE_RESPONSE  = "UMcvv2ResultCode";
    static final String RESPONSE_CARD_CODE_RESPONSE_DESCRIPTION = "UMcvv2Result";
    static final String RESPONSE_TRANSACTION_ID      = "UMrefNum";
    /* @formatter:on */

    static final String CODE_APPROVED = "A";
    static final String CODE_DECLINED = "D";
    static final String CODE_ERROR = "E";
    static final String CODE_VERIFICATION = "V";

    /**
     * Filled once by the constructor from the reply; a field absent from the reply makes its
     * getter return null.
     */
    Map<String, String> _values;

}
