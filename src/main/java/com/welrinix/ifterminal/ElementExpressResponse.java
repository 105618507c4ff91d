/*
 * Parses an Element Express XML reply once in the constructor and keeps its Response element.
 * Typed getters then read the response code and message, and fields from the Card and Transaction
 * sub-sections.
 */
package com.welrinix.ifterminal;

import java.util.Map;

public final class ElementExpressResponse extends GatewayResponse {
    /**
     * The ExpressResponseCode value that means success. Comparing from the constant means a
     * missing code counts as failure.
     */
    static final String SUCCESS = "0";

    SimpleXmlParser _responseData;
    Map _response;

    @Override
    public boolean isSuccess() {
        return SUCCESS.equals(getExpressResponseCode());
    }

    public ElementExpressResponse(String data) {
        _responseData = SimpleXmlParser.parse(data);
        // Only the Response element is kept, and every getter reads from this map.
        _response = (Map) _responseData.getFields().get("Response");
    }

    @Override
    public String getAuthorizationCode() {
        return (String) getTransactionData().get("ApprovalNumber");
    }

    @Override
    public String getAvsResponse() {
        return getCardData() == null ? null : (String) getCardData().get("AVSResponseCode");
    }

    @Override
    public String getCardCodeResponse() {
        return getCardData() == null ? null : (String) getCardData().get("CVVResponseCode");
    }

    public Map getCardData() {
        // Returns null when the reply has no Card section, and the AVS and CVV getters then give
        // null.
        return (Map) _response.get("Card");
    }

    @Override
    public String getErrorMessage() {
        // Fills the localized template with the response message first and the code second.
        return String.format(
                Utils.getString(R.string.element_error_message),
                getExpressResponseMessage(),
                getExpressResponseCode());
    }

    public String getExpressResponseCode() {
        return (String) _response.get("ExpressResponseCode");
    }

    public String getExpressResponseMessage() {
        return (String) _response.get("ExpressResponseMessage");
    }

    public Map getTransactionData() {
        return (Map) _response.get("Transaction");
    }

    @Override
    public String getTransactionId() {
        return (String) getTransactionData().get("TransactionID");
    }
}
