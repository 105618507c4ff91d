package com.welrinix.chargeapi;

/**
 * The outcome of a charge, handed back to the app that asked for it.
 */
public class ChargeResponse {

    /**
     * Both a cancel and an error are distinct from a decline; amounts and rates below stay
     * Strings.
     */
    public enum Code {
        APPROVED, CANCELLED, DECLINED, ERROR
    }

    protected Code _responseCode;
    protected String _amount;
    protected String _cardType;
    protected String _currency;
    protected String _redactedCardNumber;
    protected String _transactionId;
    protected String _taxAmount;
    protected String _taxRate;
    protected String _tipAmount;
    protected String _errorMessage;
}
