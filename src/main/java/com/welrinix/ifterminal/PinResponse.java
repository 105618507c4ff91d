/*
 * Parses a Pin JSON body into the GatewayResponse fields. A top-level "error" leads to an error
 * message, a "response" object leads to a transaction id taken from its token, and anything else
 * or any JSON failure leads to the generic invalid-response message. Success is defined purely as
 * an empty _errorMessage, so every failure path must set it. Authorization, AVS and card-code
 * results are always empty strings.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PinResponse extends GatewayResponse {
	
	private static final String RESPONSE_KEY = "response";
	private static final String ERROR_KEY = "error";

	private static final String ERROR_CODE_KEY = "code";
	private static final String ERROR_DESCRIPTION_KEY = "error_description";
	private static final String ERROR_MESSAGES_KEY = "messages";
	private static final String ERROR_MESSAGE_KEY = "message";

	private static final String TOKEN_KEY = "token";

	private String _errorMessage;
	private String _transactionId;

	/**
	 * Maps Pin error codes to localized text. A code mapped to an empty string, like
	 * card_brand_invalid, behaves as unmapped, so the gateway's own description or sub-message is
	 * kept.
	 */
	private static HashMap<String, String> s_codeMessages = new HashMap<String, String>() {
		{
			put("unauthenticated", Utils.getString(R.string.pin_invalid_credentials_error_message));
			put("card_brand_invalid", "");
			put("card_number_invalid", Utils.getString(R.string.pin_invalid_card_number_error_message));
			put("card_name_invalid", Utils.getString(R.string.pin_invalid_name_error_message));
			put("card_address_line1_invalid", Utils.getString(R.string.pin_invalid_address_error_message));
			put("card_address_city_invalid", Utils.getString(R.string.pin_invalid_city_error_message));
			put("card_address_country_invalid", Utils.getString(R.string.pin_invalid_country_error_message));
			put("description_invalid", Utils.getString(R.string.pin_invalid_description_error_message));
			put("email_invalid", Utils.getString(R.string.pin_invalid_email_error_message));
			put("card_expiry_month_invalid", Utils.getString(R.string.pin_invalid_expiration_month_error_message));	
			put("card_expiry_year_invalid", Utils.getString(R.string.pin_invalid_expiration_year_error_message));
		}
	};

	public PinResponse(String data) {
		try {
			JSONObject response = new JSONObject(data);
			// The error key is checked first, so a body carrying both keys is treated as an error.
			if (response.has(ERROR_KEY)) {
				parseErrorResponse(response);
			} else if (response.has(RESPONSE_KEY)) {
				parseChargeResponse(response.getJSONObject(RESPONSE_KEY));
			} else {
				invalidResponse();
			}
		} catch (JSONException ex) {
			Log.e("JSONException while parsing Pin response: %s", ex.getMessage());
			invalidResponse();
		}
	}
	
	@Override
	public boolean isSuccess() {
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
		return "";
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
		_errorMessage = Utils.getString(R.string.pin_invalid_response);
	}

	/**
	 * The message is the mapped or gateway description, then one line per sub-message. A missing
	 * "error_description" throws and ends as an invalid response; "messages" may be absent.
	 */
	private void parseErrorResponse(JSONObject response) throws JSONException {
		String code = response.getString(ERROR_KEY);
		if (StringUtils.isEmpty(code)) {
			invalidResponse();
		} else {
			// Example: code email_invalid with messages [{code card_name_invalid, message M}]
			// yields the mapped email text, a newline, then the mapped name text in place of M.
			String description = s_codeMessages.get(code);
			if (StringUtils.isEmpty(description)) {
				description = response.getString(ERROR_DESCRIPTION_KEY);
				if (StringUtils.isEmpty(description)) {
					invalidResponse();
					return;
				}
			}
			StringBuilder builder = new StringBuilder();
			builder.append(description);
			JSONArray array = response.optJSONArray(ERROR_MESSAGES_KEY);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					if (item != null) {
						// A sub-message missing either key throws, and one with an empty value
						// aborts; both discard the text built so far in favour of the
						// invalid-response message.
						String subCode = item.getString(ERROR_CODE_KEY);
						String subMessage = item.getString(ERROR_MESSAGE_KEY);
						if (StringUtils.isEmpty(subCode) || StringUtils.isEmpty(subMessage)) {
							invalidResponse();
							return;
						}
						// That exact code and message pair is dropped from the text, while any
						// other card_number_invalid sub-message is still shown, replaced by its
						// mapped text.
						if (!("card_number_invalid".equals(subCode) && "Card number []".equals(subMessage))) {
							String message = s_codeMessages.get(subCode);
							if (!StringUtils.isEmpty(message)) {
								subMessage = message;
							}
							if (!StringUtils.isEmpty(subMessage)) {
								builder.append("\n");
								builder.append(subMessage);
							}
						}
					}
				}

			}
			_errorMessage = builder.toString();
		}
			
	}

	private void parseChargeResponse(JSONObject response) throws JSONException {
		// The token becomes the transaction id; a missing token throws, and the constructor
		// reports an invalid response.
		_transactionId = response.getString(TOKEN_KEY);
	}

}
