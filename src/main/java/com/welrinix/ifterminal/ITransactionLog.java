package com.welrinix.ifterminal;

/**
 * The local log of transactions that GatewayTask writes to.
 */
public interface ITransactionLog {

    /**
     * Returns the new row's id, or -1 when nothing was logged.
     */
    long saveTransaction(GatewayRequest request, GatewayResponse response, ChargeRequestInternal pendingRequest);

    /**
     * Looks up a logged entry by its transaction id as a String.
     */
    TransactionLogEntry get(String transactionId);
}
