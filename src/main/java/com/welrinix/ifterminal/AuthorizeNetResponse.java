/*
 * Base class for Authorize.Net replies: it splits the raw reply on the same delimiter the gateway
 * requests, and subclasses read fields by position through getField to supply the response and
 * reason codes. Success, error and the unsettled-credit check all derive from those two codes.
 */
package com.welrinix.ifterminal;

import java.util.regex.Pattern;

public abstract class AuthorizeNetResponse extends GatewayResponse {
    static final String AZN_CODE_APPROVED   = "1";
    static final String AZN_CODE_DECLINED   = "2";
    static final String AZN_CODE_ERROR      = "3";
    static final String AZN_CODE_HELD       = "4";

    /**
     * DELIM_VALUE is sent as x_delim_char and also splits replies, so changing it affects both
     * sides.
     */
    static final String DELIM_VALUE = "|";
    static final String ENCAP_VALUE = "";
    static final String AZN_REASON_UNSETTLED_CREDIT = "54";

    String[] _fieldValues;

    protected AuthorizeNetResponse(String responseData) {
        if( responseData == null ) {
            throw new IllegalArgumentException("responseData");
        }

        // Pattern.quote is needed because | is a regex metacharacter; String.split also drops
        // trailing empty fields.
        _fieldValues = responseData.split(Pattern.quote(DELIM_VALUE));
    }

    abstract String getResponseCode();
    abstract String getResponseReasonCode();

    @Override
    public boolean isError() {
        return !isSuccess();
    }

    @Override
    public boolean isSuccess() {
        return AZN_CODE_APPROVED.equals(getResponseCode());
    }

    @Override
    public boolean isTestTransaction() {
        // A transaction id of "0" marks a test transaction.
        return "0".equals(getTransactionId());
    }

    /**
     * Returns null both for an index past the end and for an empty field, so callers handle absent
     * values as a single case.
     */
    protected String getField(int index) {
        String result = null;
        if (_fieldValues != null) {
            try {
                result = _fieldValues[index];
                if (result != null && result.length() == 0) {
                    result = null;
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
        return result;
    }
    
    /**
     * Tests a response for an "unsettled credit" error.
     */
    protected boolean isUnsettledCredit() {
        return AZN_CODE_ERROR.equals(getResponseCode()) && AZN_REASON_UNSETTLED_CREDIT.equals(getResponseReasonCode());
    }
}
