/*
 * Parses a Quantum XML reply into the GatewayResponse fields. The root must be QGWRequest and a
 * ResponseSummary map must exist. A summary Status of Success leads to handleSuccess reading the
 * Result map, and ERROR leads to handleError with the summary description. Anything else, or a
 * parse failure, gives the generic invalid-response text. Success means _errorMessage is empty,
 * and _void marks a reply whose Result status was VOIDED.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class QuantumResponse extends GatewayResponse {

	static final String RESPONSE_SUMMARY_ELEMENT_NAME = "ResponseSummary";
	static final String STATUS_ELEMENT_NAME = "Status";
	static final String STATUS_DESCRIPTION_ELEMENT_NAME = "StatusDescription";
	static final String TRANSACTION_ID_ELEMENT_NAME = "TransactionID";
	static final String AUTHORIZATION_CODE_ELEMENT_NAME = "AuthorizationCode";
	static final String AVS_RESPONSE_ELEMENT_NAME = "AVSResponseCode";
	static final String CVV_RESPONSE_ELEMENT_NAME = "CVV2ResponseCode";
	static final String FAIL_REASON_ELEMENT_NAME = "FailReason";
	static final String RESULT_ELEMENT_NAME = "Result";
	/**
	 * Replies carry the same root element name as requests.
	 */
	static final String REQUEST_ELEMENT_NAME = "QGWRequest";
	
	static final String SUCCESS = "Success";
	static final String ERROR = "ERROR";
	static final String APPROVED = "APPROVED";
	static final String VOIDED = "VOIDED";

	private String _errorMessage;
	private String _transactionId;
	private String _authCode;
	private String _avsResponseCode;
	private String _cvvResponseCode;
	private Boolean _void;

	/**
	 * Maps the gateway's exact description or fail-reason strings to localized text; keys must
	 * match character for character, including case and punctuation.
	 */
	private static HashMap<String, String> s_codeMessages = new HashMap<String, String>() {
		{
			put("Invalid Credit Card Number", Utils.getString(R.string.quantum_invalid_card_number_error_message));
			put("INVALID CARD", Utils.getString(R.string.quantum_invalid_card_number_error_message));
			put("Invalid Exp Date", Utils.getString(R.string.quantum_invalid_card_expiration_error_message));
			put("Invalid Gateway Login!!", Utils.getString(R.string.quantum_invalid_login_error_message));
			put("RestrictKey and Gateway Account Do Not Match", Utils.getString(R.string.quantum_invalid_restrict_key_error_message));
		}
	};
	
	@SuppressWarnings("unchecked")
	public QuantumResponse(String data) {
		// Validate.notNull throws NullPointerException for null data, and only RuntimeExceptions
		// from parsing are turned into an invalid response.
		Validate.notNull(data);
		_void = false;
		
		SimpleXmlParser parser;
		try
		{
			parser = SimpleXmlParser.parse(data);
		}
		catch(RuntimeException ex)
		{
			Log.e("Exception while parsing Quantum response: %s", ex);
			invalidResponse();
			return;
		}
		if(!REQUEST_ELEMENT_NAME.equals(parser.getRootElement()))
		{
			invalidResponse();
			return;
		}
		
		Map<String, Object> fields = parser.getFields();
		// The cast is unchecked, so a ResponseSummary that is not a map throws ClassCastException
		// here rather than giving an invalid response.
		Map<String, String> summary = (Map<String, String>)fields.get(RESPONSE_SUMMARY_ELEMENT_NAME);
		if(summary == null)
		{
			invalidResponse();
			return;
		}

		String status = summary.get(STATUS_ELEMENT_NAME);
		if(SUCCESS.equals(status))
		{
			handleSuccess(fields);
		}
		else if(ERROR.equals(status))
		{
			handleError(summary.get(STATUS_DESCRIPTION_ELEMENT_NAME));
		}
		else
		{
			// Bad Response.
			invalidResponse();
		}
	}

	@Override
	public boolean isSuccess() {
		return StringUtils.isEmpty(_errorMessage);

	}

	@Override
	public String getAuthorizationCode() {
		return _authCode;
	}

	@Override
	public String getAvsResponse() {
		return _avsResponseCode;
	}

	@Override
	public String getCardCodeResponse() {
		return _cvvResponseCode;
	}

	@Override
	public String getTransactionId() {
		return _transactionId;
	}
	
	@Override
	public String getErrorMessage() {
		return _errorMessage;
	}
	
	/**
	 * Requires both the superclass's check and a VOIDED result status.
	 */
	@Override
	public boolean isVoid(GatewayRequest request) {
		return super.isVoid(request) && _void;
	}
	
	private void invalidResponse() {
		_errorMessage = Utils.getString(R.string.quantum_invalid_response);	
	}

	@SuppressWarnings("unchecked")
	private void handleSuccess(Map<String, Object> fields) {
		Map<String, String> result = (Map<String, String>) fields.get(RESULT_ELEMENT_NAME);
		if(result == null)
		{
			invalidResponse();
			return;
		}
		String status = result.get(STATUS_ELEMENT_NAME);
		
		// VOIDED sets _void and still needs a transaction id, like APPROVED. Any other status is a
		// failure described by FailReason, leaving the id and codes null.
		if(VOIDED.equals(status))
			_void = true;
		else if(!APPROVED.equals(status))
		{
			handleError(result.get(FAIL_REASON_ELEMENT_NAME));
			return;
		}
		
		_transactionId = result.get(TRANSACTION_ID_ELEMENT_NAME);
		// Without a transaction id the reply is invalid, even when it was approved or voided.
		if(StringUtils.isEmpty(_transactionId))
		{
			invalidResponse();
			return;
		}
		_authCode = result.get(AUTHORIZATION_CODE_ELEMENT_NAME);
		_avsResponseCode = result.get(AVS_RESPONSE_ELEMENT_NAME);
		_cvvResponseCode = result.get(CVV_RESPONSE_ELEMENT_NAME);
	}

	private void handleError(String message) {
		if(StringUtils.isEmpty(message))
		{
			invalidResponse();
			return;			
		}
		// Example: "Invalid Exp Date" gives the localized expiry text, while an unlisted reason R
		// is formatted into the generic message as its argument.
		_errorMessage = s_codeMessages.get(message);
		if(StringUtils.isEmpty(_errorMessage))
			_errorMessage = String.format(Utils.getString(R.string.quantum_generic_error_message), message);
	}
}
