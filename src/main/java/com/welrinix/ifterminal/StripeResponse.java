/*
 * Turns a payment gateway's JSON reply into the GatewayResponse accessors. The constructor picks
 * one path: a top-level error object goes to parseErrorResponse, which fills _errorMessage, and
 * any other reply goes to parseChargeResponse, which reads the transaction id and card check.
 * Success is defined only by _errorMessage being empty. So a JSONException on either path is
 * caught and turned into a generic invalid-response message, which makes the reply count as
 * failed.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class StripeResponse extends GatewayResponse {
	static final String ERROR_MESSAGE_KEY = "message";
	static final String ERROR_CODE_KEY = "code";
	static final String ERROR_TYPE_KEY = "type";
	static final String ERROR_RESPONSE_KEY = "error";
	static final String TRANSACTION_ID_RESPONSE_KEY = "id";
	static final String CARD_RESPONSE_KEY = "card";
	static final String CVV_RESPONSE_KEY = "cvc_check";
	
	static final String ERROR_TYPE_API = "api_error";
	static final String ERROR_TYPE_CARD = "card_error";
	static final String ERROR_TYPE_INVALID_REQUEST = "invalid_request_error";

	/**
	 * Pattern.matches must match the whole message, not just part of it, and the unescaped final
	 * dot matches any character.
	 */
	static final String ALREADY_REFUNDED_PATTERN = "Charge [_a-zA-Z0-9]+ has already been refunded.";
	
	private String _errorMessage;
	private String _cvvResponseCode;
	private String _transactionId;
	
	/**
	 * Maps known error codes to localized texts, resolved once when the class is first used. A
	 * code missing from the map yields null, and the gateway's own message is used instead.
	 */
	private static HashMap<String, String> s_codeMessages = new HashMap<String, String>() {{		
		put("incorrect_number", Utils.getString(R.string.stripe_incorrect_card_number_error_message));
		put("invalid_number", Utils.getString(R.string.stripe_invalid_card_number_error_message));
		put("invalid_expiry_month", Utils.getString(R.string.stripe_invalid_card_month_error_message));
		put("invalid_expiry_year", Utils.getString(R.string.stripe_invalid_card_year_error_message));
		put("invalid_cvc", Utils.getString(R.string.stripe_invalid_card_cvc_error_message));
		put("expired_card", Utils.getString(R.string.stripe_card_expired_error_message));
		put("incorrect_cvc", Utils.getString(R.string.stripe_incorrect_card_cvc_error_message));
		put("card_declined", Utils.getString(R.string.stripe_card_declined_error_message));
		put("processing_error", Utils.getString(R.string.stripe_processing_error_message));
	}};

	public StripeResponse(String data) {
		try {
			JSONObject response = new JSONObject(data);
			if (response.has(ERROR_RESPONSE_KEY)) {
				parseErrorResponse(response.getJSONObject(ERROR_RESPONSE_KEY));
			} else {
				parseChargeResponse(response);
			}
		} catch (JSONException ex) {
			Log.e("JSONException while parsing Stripe response: %s", ex.getMessage());
			invalidResponse();
		}
	}
	
	@Override
	public boolean isSuccess() {
		// A charge reply never sets _errorMessage, so it succeeds; null and empty both count as no
		// error.
		return StringUtils.isEmpty(_errorMessage);
	}

	@Override
	public String getAuthorizationCode() {
		return "";
	}

	@Override
	public String getAvsResponse() {
		return "";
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
		_errorMessage = Utils.getString(R.string.stripe_invalid_response);
	}
	
	private void parseErrorResponse(JSONObject response) throws JSONException {
		// The type is required; a missing one throws
		response.getString(ERROR_TYPE_KEY);
		String message = response.getString(ERROR_MESSAGE_KEY);
		String code = null;
		if (response.has(ERROR_CODE_KEY)) {
			code = response.getString(ERROR_CODE_KEY);
		}
		
		// The refund pattern is only tried when there is no code. For example, code card_declined
		// gives the localized text, while an unlisted code such as rate_limit gives null and falls
		// through to the raw message below.
		if (code != null) {
			_errorMessage = s_codeMessages.get(code);
		} else if (Pattern.matches(ALREADY_REFUNDED_PATTERN, message)) {
			_errorMessage = Utils.getString(R.string.stripe_already_refunded_error_message);
		}
		if (StringUtils.isEmpty(_errorMessage)) {
			_errorMessage = message;
		}
		// Reached only when the gateway's message is itself empty, so the caller still gets a
		// non-empty reason.
		if (StringUtils.isEmpty(_errorMessage)) {
			invalidResponse();
		}
	}
	
	private void parseChargeResponse(JSONObject response) throws JSONException {
		// getString throws when the id is absent, which the constructor reports as an invalid
		// response.
		_transactionId = response.getString(TRANSACTION_ID_RESPONSE_KEY);
		if (response.has(CARD_RESPONSE_KEY)) {
			JSONObject card = response.getJSONObject(CARD_RESPONSE_KEY);
			_cvvResponseCode = card.has(CVV_RESPONSE_KEY) ? card.getString(CVV_RESPONSE_KEY) : null;
			// A JSON null is returned by getString as the text "null", so it is mapped back to a
			// real null.
			if ("null".equals(_cvvResponseCode)) {
				_cvvResponseCode = null;
			}
		}
	}

}
