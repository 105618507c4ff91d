/*
 * Parses a BluePay form-encoded reply into the values GatewayResponse exposes. The constructor
 * dispatches on STATUS to the approved, declined or error handler, and each failure path sets
 * _errorMessage. isSuccess only checks whether that message is empty, so a new failure case must
 * set it to be reported.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class BluePayResponse extends GatewayResponse {
	private static final String TRANSACTION_ID_KEY = "TRANS_ID";
	private static final String AUTH_CODE_KEY = "AUTH_CODE";
	private static final String AVS_CODE_KEY = "AVS";
	private static final String CVV_CODE_KEY = "CVV2";
	private static final String STATUS_KEY = "STATUS";
	private static final String ERROR_STATUS = "E";
	private static final String APPROVED_STATUS = "1";
	private static final String DECLINED_STATUS = "0";
	private static final String MESSAGE_KEY = "MESSAGE";

	private static final String DUPLICATE_ERROR_MESSAGE = "DUPLICATE";

	/**
	 * Maps MESSAGE texts to localized strings; keys must match the reply exactly, including case,
	 * as "Card Expired" shows.
	 */
	private static HashMap<String, String> s_codeMessages = new HashMap<String, String>() {
		{
			put("SECURITY ERROR", Utils.getString(R.string.bluepay_invalid_credentials_error_message));
			put("CARD ACCOUNT NOT VALID", Utils.getString(R.string.bluepay_invalid_card_number_error_message));
			put("Card Expired", Utils.getString(R.string.bluepay_card_expired_error_message));
			put("DUPLICATE", Utils.getString(R.string.bluepay_duplicate_transaction_error_message));
		}
	};

	private String _authCode;
	private String _avsResponseCode;
	private String _cvvResponseCode;
	private String _errorMessage;
	private String _transactionId;

	public BluePayResponse(String data) {
		Map<String, String> response = FormData.parse(StringUtils.replace(data, " ", "%20"));
		// An empty reply, or a STATUS other than 1, 0 or E, is reported as an invalid response.
		if (response.isEmpty()) invalidResponse();
		else {
			String status = response.get(STATUS_KEY);
			if (APPROVED_STATUS.equals(status)) {
				handleApprovedResponse(response);
			}
			else if (DECLINED_STATUS.equals(status)) {
				handleDeclinedResponse(response);
			}
			else if (ERROR_STATUS.equals(status)) {
				handleErrorResponse(response);
			}
			else {
				invalidResponse();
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

	private void invalidResponse() {
		this._errorMessage = Utils.getString(R.string.bluepay_invalid_response);
	}

	private void handleApprovedResponse(Map<String, String> response) {
		String msg = response.get(MESSAGE_KEY);
		// An approved status carrying MESSAGE DUPLICATE goes through the error handler, so a
		// repeated charge is reported as a failure, not as a second approval.
		if (DUPLICATE_ERROR_MESSAGE.equals(msg)) {
			handleErrorResponse(response);
		}
		else {
			this._transactionId = response.get(TRANSACTION_ID_KEY);
			// An approval without TRANS_ID becomes an invalid-response failure, and the auth, AVS
			// and CVV values stay null.
			if (StringUtils.isEmpty(this._transactionId)) {
				invalidResponse();
			}
			else {
				this._authCode = response.get(AUTH_CODE_KEY);
				this._avsResponseCode = response.get(AVS_CODE_KEY);
				this._cvvResponseCode = response.get(CVV_CODE_KEY);
			}
		}
	}

	private void handleDeclinedResponse(Map<String, String> response) {
		// A decline ignores the reply's MESSAGE and always reports one fixed localized text.
		this._errorMessage = Utils.getString(R.string.bluepay_declined_error_message);
	}

	private void handleErrorResponse(Map<String, String> response) {
		String message = response.get(MESSAGE_KEY);
		if (StringUtils.isEmpty(message))
			invalidResponse();
		else {
			// Messages with no mapping pass through unchanged, so the user sees the gateway's own
			// text.
			String replacement = s_codeMessages.get(message);
			if (replacement != null)
				message = replacement;
			this._errorMessage = message;
		}
	}

}
