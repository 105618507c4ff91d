/*
 * Parses a Beanstream form-encoded reply into authorization, AVS, CVD and transaction id fields
 * plus an error message. Success depends solely on that message being absent; it is set for an
 * empty parse, or for a trnApproved value other than 1, using generic text when messageId or
 * messageText is missing.
 */
package com.welrinix.ifterminal;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class BeanstreamResponse extends GatewayResponse {

	private static final String AUTH_CODE_KEY = "authCode";
	private static final String AVS_RESPONSE_KEY = "avsId";
	private static final String CVV_RESPONSE_KEY = "cvdId";
	private static final String TRANSACTION_ID_KEY = "trnId";
	private static final String APPROVED_KEY ="trnApproved";
	private static final String MESSAGE_ID_KEY = "messageId";
	private static final String MESSAGE_TEXT_KEY = "messageText";

	private String _authCode;
	private String _avsResponseCode;
	private String _cvvResponseCode;
	private String _transactionId;
	private String _errorMessage;

	public BeanstreamResponse(String data) {
		// Encode spaces before parsing the response
		String encodedData = StringUtils.replace(data, " ", "%20");
		Map<String, String> response = FormData.parse(encodedData);
		
		// An empty parse result is treated as an invalid response.
		if (response.size() == 0) {
			invalidResponse();
		} else {
			_authCode = response.get(AUTH_CODE_KEY);
			_avsResponseCode = response.get(AVS_RESPONSE_KEY);
			_cvvResponseCode = response.get(CVV_RESPONSE_KEY);
			_transactionId = response.get(TRANSACTION_ID_KEY);
			String approved = response.get(APPROVED_KEY);
	
			// A missing or non-1 trnApproved is a failure; a specific message needs both messageId
			// and messageText, otherwise the generic invalid-response text is used.
			if (approved == null || !approved.equals("1")) {
				String messageId = response.get(MESSAGE_ID_KEY);
				String messageText = response.get(MESSAGE_TEXT_KEY);
				if (StringUtils.isEmpty(messageId) || StringUtils.isEmpty(messageText)) {
					invalidResponse();
				} else {
					// The localized format receives the translated text followed by the message
					// id.
					_errorMessage = String.format(Utils.getString(R.string.beanstream_error_message), translateErrorMessage(messageId, messageText), messageId);
				}
			}
		}
	}
	
	
	@Override
	public boolean isSuccess() {
			// A null or empty error message means success.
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

	
	private void invalidResponse() {
		_errorMessage = Utils.getString(R.string.beanstream_invalid_response);
	}
	
	/**
	 * Ids 7 and 26 get their own localized strings; any other id uses the gateway text with tags
	 * removed by a non-greedy match, e.g. "Bad <b>card</b>" becomes "Bad card".
	 */
	private String translateErrorMessage(final String messageId, final String messageText) {
		if (messageId.equals("7")) {
			return Utils.getString(R.string.beanstream_card_declined_error_message);
		} else if (messageId.equals("26")) {
			return Utils.getString(R.string.beanstream_card_expired_error_message);
		} else {
			return messageText.replaceAll("<.*?>", "");	// error message can contain embedded html tags
		}
	}
}
