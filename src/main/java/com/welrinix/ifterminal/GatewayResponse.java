/*
 * Abstract gateway result; subclasses supply success, identifiers and response codes, and isError
 * is simply the negation of isSuccess.
 */
package com.welrinix.ifterminal;

public abstract class GatewayResponse {
	public abstract boolean isSuccess();
	public boolean isError() { return !isSuccess(); }
	public boolean isNetworkError() { return false; }
	public abstract String getErrorMessage();
	public abstract String getTransactionId();
	public boolean isTestTransaction() { return false; }
	public abstract String getAvsResponse();
	public abstract String getAuthorizationCode();
	public abstract String getCardCodeResponse();
	
	// True when the given request is a void.
	public boolean isVoid(GatewayRequest request) {
		// Reads only the request's transaction type, so a null request counts as not a void.
		return request != null && request.getTransactionType() == GatewayRequest.TransactionType.VOID;
	}
}
