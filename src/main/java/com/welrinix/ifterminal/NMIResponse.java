/*
 * Turns a raw NMI reply into the GatewayResponse getters. The constructor decodes the form-encoded
 * text into a map once, and each getter reads one key from that map. The result key alone decides
 * approval.
 */
package com.welrinix.ifterminal;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Wraps a form-encoded NMI reply; response 1 is approved, 2 declined, 3 an error.
 */
public final class NMIResponse extends GatewayResponse {

    public NMIResponse(final String responseData) {
        // A null reply fails here with a NullPointerException rather than inside the parser.
        Validate.notNull(responseData);
        // NMI leaves spaces in its texts unencoded; as %20 they decode intact.
        _values = FormData.parse(StringUtils.replace(responseData, " ", "%20"));
    }

    @Override
    public boolean isSuccess() {
        // Any result other than exactly "1" counts as not approved, including a missing key.
        return CODE_APPROVED.equals(_values.get(RESPONSE_RESULT));
    }

    @Override
    public String getErrorMessage() {
        if (isSuccess()) {
            return null;
        }
        // The gateway's text goes first and its code second into the nmi_error_message resource.
        // An approved reply returns null instead.
        return String.format(Utils.getString(R.string.nmi_error_message), _values.get(RESPONSE_TEXT),
                _values.get(RESPONSE_CODE));
    }

    @Override
    public String getTransactionId() {
        return _values.get(RESPONSE_TRANSACTION_ID);
    }

    @Override
    public String getAvsResponse() {
        return _values.get(RESPONSE_AVS_RESPONSE);
    }

    @Override
    public String getAuthorizationCode() {
        return _values.get(RESPONSE_AUTHORIZATION_CODE);
    }

    @Override
    public String getCardCodeResponse() {
        return _values.get(RESPONSE_CARD_CODE_RESPONSE);
    }

    static final String RESPONSE_RESULT = "response";
    static final String RESPONSE_TEXT = "responsetext";
    static final String RESPONSE_CODE = "response_code";
    static final String RESPONSE_AUTHORIZATION_CODE = "authcode";
    static final String RESPONSE_TRANSACTION_ID = "transactionid";
    static final String RESPONSE_AVS_RESPONSE = "avsresponse";
    static final String RESPONSE_CARD_CODE_RESPONSE = "cvvresponse";

    static final String CODE_APPROVED = "1";

    /**
     * Filled once by the constructor. A key absent from the reply reads back as null through its
     * getter.
     */
    Map<String, String> _values;
}
