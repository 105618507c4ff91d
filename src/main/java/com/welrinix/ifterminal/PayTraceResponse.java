/*
 * Parses a PayTrace reply into a map of named values plus one joined error string. Success and the
 * error message are both derived from those two.
 */
package com.welrinix.ifterminal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps a PayTrace reply, NAME~value| pairs: RESPONSE with the outcome, or ERROR entries.
 */
public final class PayTraceResponse extends GatewayResponse {

	public PayTraceResponse(String responseData) {
		_values = new LinkedHashMap<String, String>();
		StringBuilder errors = new StringBuilder();
		// Pairs without '~' are skipped, and names and values are trimmed. Only the first '~'
		// splits a pair, and a repeated name replaces the earlier value. For example, "ERROR~bad
		// card|ERROR~bad zip|" leaves _values empty and _errors set to "bad card bad zip". A null
		// reply throws here.
		for (String pair : responseData.split("\\|")) {
			int separator = pair.indexOf('~');
			if (separator < 0) {
				continue;
			}
			String name = pair.substring(0, separator).trim();
			String value = pair.substring(separator + 1).trim();
			if (name.equals("ERROR")) {
				errors.append(errors.length() > 0 ? " " : "").append(value);
			} else {
				_values.put(name, value);
			}
		}
		// _errors stays null when no ERROR entry arrived, and isSuccess relies on that.
		if (errors.length() > 0) {
			_errors = errors.toString();
		}
	}

	/**
	 * A sale or authorization is approved with an APPCODE and declined with APPMSG alone; a
	 * refund, void or capture answers with RESPONSE only.
	 */
	@Override
	public boolean isSuccess() {
		return _errors == null && _values.get("RESPONSE") != null
				&& (_values.get("APPMSG") == null || !StringUtils.isEmpty(_values.get("APPCODE")));
	}

	@Override
	public String getErrorMessage() {
		// Precedence runs from success, to ERROR text, to APPMSG. If none of these apply, RESPONSE
		// must be missing, so the generic invalid-response message is used.
		String message = null;
		if (isSuccess()) {
			message = null;
		} else if (_errors != null) {
			message = String.format(Utils.getString(R.string.paytrace_generic_error_response), _errors);
		} else if (_values.get("APPMSG") != null) {
			message = String.format(Utils.getString(R.string.paytrace_app_message_error_response), _values.get("APPMSG"));
		} else {
			message = Utils.getString(R.string.paytrace_invalid_response);
		}
		return message;
	}

	@Override
	public String getTransactionId() {
		return _values.get("TRANSACTIONID");
	}

	@Override
	public String getAvsResponse() {
		return _values.get("AVSRESPONSE");
	}

	@Override
	public String getAuthorizationCode() {
		return _values.get("APPCODE");
	}

	@Override
	public String getCardCodeResponse() {
		return _values.get("CSCRESPONSE");
	}

	Map<String, String> _values;
	String _errors;
}
