/*
 * Parses the SOAP reply to a sale, credit or void into the success flag, transaction ID, AVS and
 * CVV codes and error message that the response interface exposes. The constructor walks Envelope
 * and Body, then the action's Response and Result elements, down to a single Table1 record, or
 * falls back to a SOAP Fault. handleResult and handleError read that record and map service codes
 * and messages to localized text through two lookup tables. Success means only that there is no
 * error message, so each failure path ends by setting one.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

final public class SageResponse extends GatewayResponse {
	private String _errorMessage;
	private String _transactionId;
	private String _avsResponseCode;
	private String _cvvResponseCode;

	final static String APPROVED = "A";
	final static String FAULT_STRING_ELEMENT_NAME = "faultstring";
	final static String AVS_RESPONSE_ELEMENT_NAME = "AVS_INDICATOR";
	final static String TRANSACTION_ID_ELEMENT_NAME = "REFERENCE";
	final static String APPROVAL_INDICATOR_ELEMENT_NAME = "APPROVAL_INDICATOR";
	final static String CODE_ELEMENT_NAME = "CODE";
	final static String MESSAGE_ELEMENT_NAME = "MESSAGE";
	final static String CVV_RESPONSE_ELEMENT_NAME = "CVV_INDICATOR";
	final static String GENERIC_ERROR_CODE = "000000";
	
	@SuppressWarnings("serial")
	private static HashMap<String, String> s_codeMessages = new HashMap<String,String>() {{
		put("900005", Utils.getString(R.string.sage_missing_zip_error_message));
		put("900004", Utils.getString(R.string.sage_missing_state_error_message));
		put("900003", Utils.getString(R.string.sage_missing_city_error_message));
		put("900002", Utils.getString(R.string.sage_missing_address_error_message));
		put("900001", Utils.getString(R.string.sage_missing_name_error_message));
		put("000004", Utils.getString(R.string.sage_declined_error_message));
		put("900016", Utils.getString(R.string.sage_invalid_card_number_error_message));
		put("911911", Utils.getString(R.string.sage_invalid_credentials_error_message));
	}};
	
	@SuppressWarnings("serial")
	private static HashMap<String, String> s_replacementMessages = new HashMap<String,String>() {{
		put("DUPLICATE TRANS", Utils.getString(R.string.sage_duplicate_transaction_error_message));
		put("CARD EXP.", Utils.getString(R.string.sage_card_expired_error_message));
	}};
	
	public SageResponse(String data) {
		try {
			SimpleXmlParser parser = SimpleXmlParser.parse(data);
			// The root must be the SOAP Envelope; getFields then returns its children as nested
			// maps.
			if (!parser.getRootElement().equals("Envelope")) {
				invalidResponse();
				return;
			}
			Map<String, Object> envelope = parser.getFields();
			@SuppressWarnings("unchecked")
			Map<String,Object> body = (Map<String, Object>) envelope.get("Body");
			if (body == null) {
				invalidResponse();
				return;
			}
			
			// Each action wraps its result as <action>Response then <action>Result; the four
			// actions are tried in turn and the first one present is handled.
			Map<String, Object> result = getResult(body, SageGateway.KEYED_SALE_ACTION);
			if (result != null) {
				handleResult(result);
				return;
			}

			result = getResult(body, SageGateway.SWIPED_SALE_ACTION);
			if (result != null) {
				handleResult(result);
				return;
			}
		
			result = getResult(body, SageGateway.CREDIT_ACTION);
			if (result != null) {
				handleResult(result);
				return;
			}
		
			result = getResult(body, SageGateway.VOID_ACTION);
			if (result != null) {
				handleResult(result);
				return;
			}
		
			// A Fault is checked only when no result wrapper matched.
			@SuppressWarnings("unchecked")
			Map<String, Object> fault = (Map<String,Object>)body.get("Fault");
			if (fault != null) {
				handleFault(fault);
				return;
			}		
			else {
				invalidResponse();
			}
		}
		catch (RuntimeException e) {
			Log.e("Exception while parsing Sage response: %s", e);
			invalidResponse();
		}
	}

	@Override
	public boolean isSuccess()
	{
		// Every failure path sets a message, so an empty one means the reply was approved and
		// carried a reference.
		return StringUtils.isEmpty(_errorMessage);
	}
	
	@Override
	public String getAuthorizationCode()
	{
		// No authorization code is read from the reply, so an empty string is returned.
		return "";
	}

	@Override
	public String getAvsResponse()
	{
		return _avsResponseCode;
	}

	@Override
	public String getCardCodeResponse()
	{
		return _cvvResponseCode;
	}

	@Override
	public String getTransactionId()
	{
		return _transactionId;
	}

	@Override
	public String getErrorMessage()
	{
		return _errorMessage;
	}


	private void invalidResponse() {
		_errorMessage = Utils.getString(R.string.sage_invalid_response);
	}

	private void handleResult(Map<String, Object> result) {
		@SuppressWarnings("unchecked")
		Map<String, Object> diffgram = (Map<String, Object>)result.get("diffgram");
		if (diffgram == null) {
			invalidResponse();
			return;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> dataset = (Map<String, Object>)diffgram.get("NewDataSet");
		if (dataset == null) {
			invalidResponse();
			return;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> table = (Map<String,Object>)dataset.get("Table1");
		if (table == null) {
			invalidResponse();
			return;
		}
		
		String status = (String)table.get(APPROVAL_INDICATOR_ELEMENT_NAME);
		// Anything but the approval value A, including a missing indicator, is treated as a
		// decline and read as an error.
		if (!APPROVED.equals(status)) {
			handleError(table);
			return;
		}
		
		_transactionId = (String)table.get(TRANSACTION_ID_ELEMENT_NAME);
		// An approval must carry a REFERENCE, which becomes the transaction ID; without one the
		// reply is reported as invalid.
		if (StringUtils.isEmpty(_transactionId)) {
			invalidResponse();
		} else {
            _avsResponseCode = (String)table.get(AVS_RESPONSE_ELEMENT_NAME);
            _cvvResponseCode = (String)table.get(CVV_RESPONSE_ELEMENT_NAME);
            
            // The AVS and CVV indicators may be null; those present are trimmed of padding.
            if (_avsResponseCode != null) {
				_avsResponseCode = _avsResponseCode.trim();
			}
            if (_cvvResponseCode != null) {
				_cvvResponseCode = _cvvResponseCode.trim();
			}
        }		
	}
	
	private void handleError(Map<String, Object> data) {
		String code = (String)data.get(CODE_ELEMENT_NAME);
		if (StringUtils.isEmpty(code)) {
			invalidResponse();
			return;
		}
		String message = (String)data.get(MESSAGE_ELEMENT_NAME);
		if (message != null) {
			message = message.trim();
		}
		// For the generic code the trimmed text decides first: " CARD EXP. " becomes "CARD EXP."
		// and maps to the expired-card message, while unlisted text falls through to the code
		// table.
		if (GENERIC_ERROR_CODE.equals(code)) {
			String replacement = s_replacementMessages.get(message);
			if (!StringUtils.isEmpty(replacement)) {
				_errorMessage = replacement;
				return;
			}
		}
		// Example: code 000004 gives the declined message, while an unlisted code such as 123456
		// fills the generic format with the message and then the code.
		String replacement = s_codeMessages.get(code);
		if (!StringUtils.isEmpty(replacement)) {
			_errorMessage = replacement;
		}
		else {
			_errorMessage = String.format(Utils.getString(R.string.sage_generic_error_message), message, code);
		}
	}
	
	private void handleFault(Map<String, Object> fault) {
		// The fault text is shown as it is; a missing or empty faultstring falls back to the
		// invalid-response message.
		_errorMessage = (String)fault.get(FAULT_STRING_ELEMENT_NAME);
		if (StringUtils.isEmpty(_errorMessage)) {
			invalidResponse();
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getResult(Map<String, Object> body, String action) {
		Map<String, Object> response = (Map<String,Object>)body.get(action + "Response");
		// For BANKCARD_VOID this looks up BANKCARD_VOIDResponse and, inside it,
		// BANKCARD_VOIDResult, returning null if either is absent.
		return response == null ? null : (Map<String, Object>)response.get(action + "Result");
	}
	
}
