package com.welrinix.ifterminal;

import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Wraps a PayPal NVP reply. ACK Success or SuccessWithWarning is approved; the errors are listed
 * as L_ERRORCODEn and L_LONGMESSAGEn from n = 0.
 */
public final class PaypalResponse extends GatewayResponse {

	public PaypalResponse(final String responseData) {
		Validate.notNull(responseData);
		// A null reply fails here instead of inside parsing.
		_values = FormData.parse(responseData);
	}

	@Override
	public boolean isSuccess() {
		String ack = _values.get("ACK");
		// Any other ACK value, or none at all, is a failure.
		return "Success".equals(ack) || "SuccessWithWarning".equals(ack);
	}

	/**
	 * Each error as paypal_error_message of its message and code, joined by
	 * paypal_error_code_separator.
	 */
	@Override
	public String getErrorMessage() {
		if (isSuccess()) {
			return null;
		}
		StringBuilder message = new StringBuilder();
		// Stops at the first missing index, so a gap ends the list; with no errors the result is
		// "" rather than null.
		for (int i = 0; _values.containsKey("L_ERRORCODE" + i); i++) {
			if (i > 0) {
				message.append(Utils.getString(R.string.paypal_error_code_separator));
			}
			message.append(String.format(Utils.getString(R.string.paypal_error_message),
					_values.get("L_LONGMESSAGE" + i), _values.get("L_ERRORCODE" + i)));
		}
		return message.toString();
	}

	/**
	 * A void or capture answers with the authorization's id, a refund with REFUNDTRANSACTIONID.
	 */
	@Override
	public String getTransactionId() {
		// Tried in order: TRANSACTIONID, then REFUNDTRANSACTIONID, then AUTHORIZATIONID.
		String id = _values.get("TRANSACTIONID");
		if (id == null) {
			id = _values.get("REFUNDTRANSACTIONID");
		}
		return id != null ? id : _values.get("AUTHORIZATIONID");
	}

	@Override
	public String getAvsResponse() {
		return _values.get("AVSCODE");
	}

	/**
	 * PayPal answers with no authorization code.
	 */
	@Override
	public String getAuthorizationCode() {
		// Always empty, never null.
		return "";
	}

	@Override
	public String getCardCodeResponse() {
		return _values.get("CVV2MATCH");
	}

	Map<String, String> _values;
}
