/*
 * Parses a Bluefin form-encoded reply. The constructor routes on the error flag: a value of "1"
 * goes to handleError, which turns error_code into a message. Anything else goes to
 * handleTransaction, which requires a transaction_id. isSuccess holds exactly when no error
 * message was set, and isVoid also requires that the reply was labelled VOID.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class BluefinResponse extends GatewayResponse {

	static final String TRANSACTION_ID_KEY = "transaction_id";
	static final String AUTH_CODE_KEY = "authorization_code";
	static final String AVS_RESPONSE_KEY = "avs_response";
	static final String CVV_RESPONSE_KEY = "cvv_response";
	static final String AUTHORIZATION_MESSAGE_KEY = "authorization_message";
	static final String ERROR_CODE_KEY = "error_code";
	static final String ERROR_MESSAGE_KEY = "error_message";
	static final String ERROR_KEY = "error";

	/**
	 * Keys are error_code strings; 20009 and 20012 both map to the same invalid-credentials text.
	 */
	private static HashMap<String, String> s_codeMessages = new HashMap<String, String>() {
		{
			put("20000", Utils.getString(R.string.bluefin_invalid_card_number_error_message));
			put("20007", Utils.getString(R.string.bluefin_invalid_card_expiration_error_message));
			put("20008", Utils.getString(R.string.bluefin_expired_card_error_message));
			put("20009", Utils.getString(R.string.bluefin_invalid_credentials_error_message));
			put("20012", Utils.getString(R.string.bluefin_invalid_credentials_error_message));
			put("30002", Utils.getString(R.string.bluefin_declined_error_message));
		}
	};

	private String _authCode;
	private String _avsResponseCode;
	private String _cvvResponseCode;
	private String _errorMessage;
	private String _transactionId;
	private boolean _void = false;

	public BluefinResponse(String data) {
		Map<String, String> response = FormData.parse(StringUtils.replace(data, " ", "%20"));
		if (response.isEmpty()) invalidResponse();
		else {
			String error = response.get(ERROR_KEY);
			// Any error value other than "1", including a missing one, is handled as a transaction
			// reply.
			if (error != null && error.equals("1")) {
				handleError(response);
			}
			else {
				handleTransaction(response);
			}
		}
	}

	@Override
	public boolean isSuccess() {
		return StringUtils.isEmpty(this._errorMessage);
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
		return this._errorMessage;
	}

	@Override
	public boolean isVoid(GatewayRequest request) {
		// _void is set only when authorization_message is VOID, so a reply without that label is
		// never a void here, whatever the base class decides.
		return super.isVoid(request) && _void;
	}

	private void invalidResponse() {
		this._errorMessage = Utils.getString(R.string.bluefin_invalid_response);
	}

	private void handleError(Map<String, String> response) {
		String code = response.get(ERROR_CODE_KEY);
		if (code == null || code.length() == 0) {
			invalidResponse();
		}
		else {
			// An unmapped code fills the generic text with the gateway's error_message and then
			// the code, in that order; for example "Bad zip" and 40001.
			String msg = s_codeMessages.get(code);
			if (msg != null)
				this._errorMessage = msg;
			else
				this._errorMessage = String.format(Utils.getString(R.string.bluefin_generic_error_message), response.get(ERROR_MESSAGE_KEY), code);
		}
	}

	private void handleTransaction(Map<String, String> response) {
		this._transactionId = response.get(TRANSACTION_ID_KEY);
		// A reply with no transaction_id is invalid even without an error flag, and the auth, AVS
		// and CVV values stay null.
		if (this._transactionId == null || this._transactionId.length() == 0) {
			invalidResponse();
		}
		else {
			this._authCode = response.get(AUTH_CODE_KEY);
			this._avsResponseCode = response.get(AVS_RESPONSE_KEY);
			this._cvvResponseCode = response.get(CVV_RESPONSE_KEY);
			String authMessage = response.get(AUTHORIZATION_MESSAGE_KEY);
			if (authMessage != null && authMessage.equals("VOID")) {
				_void = true;
			}
		}
	}

}
