/*
 * Wraps the gateway's XML reply and reads flat top-level fields from it. The Message field drives
 * both checks: a null or empty value means success, and the exact text "Network Err" marks a
 * network error.
 */
package com.welrinix.ifterminal;

import org.apache.commons.lang3.StringUtils;

public final class TransFirstResponse extends GatewayResponse {	

	public TransFirstResponse(String data) {
		_response = SimpleXmlParser.parse(data);		
	}
	
	public boolean isNetworkError() {
		String error = this.getErrorMessage();
		return error != null && error.equals("Network Err");
	}

	public boolean isSuccess() {
		// StringUtils.isEmpty is true for both null and "", so a reply with no Message field
		// counts as success.
		return StringUtils.isEmpty(this.getErrorMessage());
	}
	
	public String getAuthorizationCode() {
		return (String)_response.getFields().get("AuthCode");		
	}

	public String getAvsResponse() {
		return (String)_response.getFields().get("AVSCode");		
	}
	
	public String getCardCodeResponse() {		
		return (String)_response.getFields().get("CVV2Code");		
	}

	public String getErrorMessage() {
		return (String)_response.getFields().get("Message");
	}
	
	public String getTransactionId() {
		return (String)_response.getFields().get("TransID");
	}

	SimpleXmlParser _response;
}
