/*
 * Turns a MerchantWare SOAP reply into a GatewayResponse. The constructor requires an Envelope
 * root with a Body, then looks for a sale, keyed sale, refund and void result in that order, and
 * falls back to a SOAP Fault; the first one found fills the fields. Success is not stored
 * separately: each failure path writes _errorMessage, and isSuccess only checks that it is empty.
 * Any RuntimeException while parsing, such as a failed cast of an unexpected element, is logged
 * and becomes the generic invalid-response message.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class MerchantWareResponse extends GatewayResponse {
	static final String SALE_RESPONSE_ELEMENT_NAME = "Level2SaleResponse";
	static final String SALE_RESULT_ELEMENT_NAME = "Level2SaleResult";
	static final String SALE_KEYED_RESPONSE_ELEMENT_NAME = "Level2SaleKeyedResponse";
	static final String SALE_KEYED_RESULT_ELEMENT_NAME = "Level2SaleKeyedResult";
	static final String REFUND_RESPONSE_ELEMENT_NAME = "RefundResponse";
	static final String REFUND_RESULT_ELEMENT_NAME = "RefundResult";
	static final String VOID_RESPONSE_ELEMENT_NAME = "VoidResponse";
	static final String VOID_RESULT_ELEMENT_NAME = "VoidResult";
	static final String STATUS_ELEMENT_NAME = "ApprovalStatus";
	static final String AUTH_CODE_ELEMENT_NAME = "AuthorizationCode";
	static final String AVS_RESPONSE_ELEMENT_NAME = "AvsResponse";
	static final String CV_RESPONSE_ELEMENT_NAME = "CvResponse";
	static final String TOKEN_ELEMENT_NAME = "Token";
	static final String ERROR_MESSAGE_ELEMENT_NAME = "ErrorMessage";
	static final String FAULT_STRING_ELEMENT_NAME = "faultstring";

	static final String APPROVED_STATUS = "APPROVED";

	private String _authCode;
	private String _avsResponseCode;
	private String _cvvResponseCode;
	private String _transactionId;
	private String _errorMessage;

	/**
	 * For a known result code the localized text here replaces whatever message the gateway sent;
	 * the strings are loaded once, when the class is initialized.
	 */
	private static HashMap<String, String> s_codeMessages = new HashMap<String, String>() {
		{
			put("1001", Utils.getString(R.string.merchantware_unauthorized_error_message));
			put("1012", Utils.getString(R.string.merchantware_declined_error_message));
			put("1024", Utils.getString(R.string.merchantware_invalid_exp_error_message));
			put("1050", Utils.getString(R.string.merchantware_insufficient_funds_error_message));
			put("1103", Utils.getString(R.string.merchantware_invalid_response_error_message));
			put("1110", Utils.getString(R.string.merchantware_duplicate_transaction_error_message));
			put("1112", Utils.getString(R.string.merchantware_avs_error_message));
			put("1113", Utils.getString(R.string.merchantware_exceeded_error_message));
		}
	};

	public MerchantWareResponse(String data) {
		try {
			SimpleXmlParser parser = SimpleXmlParser.parse(data);
			if (!parser.getRootElement().equals("Envelope")) {
				invalidResponse();
			} else {
				Map body = (Map) parser.getFields().get("Body");
				if (body == null) {
					invalidResponse();
				} else {
					// see if we got anything back
					Map result = getResult(body, SALE_RESPONSE_ELEMENT_NAME, SALE_RESULT_ELEMENT_NAME);
					if (result != null) {
						handleResult(result);
					} else {
						result = getResult(body, SALE_KEYED_RESPONSE_ELEMENT_NAME, SALE_KEYED_RESULT_ELEMENT_NAME);
						if (result != null) {
							handleResult(result);
						} else {
							result = getResult(body, REFUND_RESPONSE_ELEMENT_NAME, REFUND_RESULT_ELEMENT_NAME);
							if (result != null) {
								handleResult(result);
							} else {
								result = getResult(body, VOID_RESPONSE_ELEMENT_NAME, VOID_RESULT_ELEMENT_NAME);
								if (result != null) {
									handleResult(result);
								} else {
									Map fault = (Map) body.get("Fault");
									if (fault != null) {
										handleFault(fault);
									} else {
										invalidResponse();
									}
								}
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			Log.e("Exception while parsing MerchantWARE response: %s", e);
			invalidResponse();
		}
	}

	/**
	 * Returns null when either the response element or its result child is absent, which lets the
	 * constructor try the next response type.
	 */
	static private Map getResult(Map body, String responseName, String resultName) {
		Map response = (Map) body.get(responseName);
		return response == null ? null : (Map) response.get(resultName);
	}

	/**
	 * Rejected statuses, faults and parse failures all set an error message, so an empty one is
	 * the only sign of success.
	 */
	public boolean isSuccess() {
		return StringUtils.isEmpty(_errorMessage);
	}

	public String getAuthorizationCode() {
		return _authCode;
	}

	public String getAvsResponse() {
		return _avsResponseCode;
	}

	public String getCardCodeResponse() {
		return _cvvResponseCode;
	}

	public String getTransactionId() {
		return _transactionId;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	private void invalidResponse() {
		_errorMessage = Utils.getString(R.string.merchantware_invalid_response);
	}

	/**
	 * Authorization code, AVS result, CV result and token are read only when the status is
	 * approved; otherwise they stay null.
	 */
	private void handleResult(Map result) {
		if (!handleError(result)) {
			_authCode = (String) result.get(AUTH_CODE_ELEMENT_NAME);
			_avsResponseCode = (String) result.get(AVS_RESPONSE_ELEMENT_NAME);
			_cvvResponseCode = (String) result.get(CV_RESPONSE_ELEMENT_NAME);
			_transactionId = (String) result.get(TOKEN_ELEMENT_NAME);
		}
	}

	/**
	 * Returns true and sets _errorMessage when ApprovalStatus is missing or not APPROVED. The
	 * status splits on semicolons into status, code and message: FAILED;9999;Bad card gives status
	 * FAILED, code 9999 and message Bad card, and since 9999 is not in the table the error becomes
	 * the general format filled with Bad card and 9999.
	 */
	private boolean handleError(Map result) {
		boolean hasError = false;
		String status = (String) result.get(STATUS_ELEMENT_NAME);
		if (status == null) {
			invalidResponse();
			hasError = true;
		} else {
			String[] parts = status.split(";");
			String message = null;
			if (parts.length >= 3) {
				message = parts[2];
			}

			// With no third part, or an empty one, the ErrorMessage element supplies the text.
			if (message == null || message.length() == 0) {
				message = (String) result.get(ERROR_MESSAGE_ELEMENT_NAME);
			}

			String code = null;
			if (parts.length >= 2) {
				code = parts[1];
			}
			if (parts.length >= 1) {
				status = parts[0];
			}

			// The match is exact and case-sensitive, so a lower-case approved counts as an error.
			if (!status.equals(APPROVED_STATUS)) {
				// A known code wins over any text; an unknown non-empty code is appended to the
				// text; no code at all, as with a bare DECLINED status, uses the no-code format
				// with the text alone.
				String msg = code == null ? null : s_codeMessages.get(code);
				if (msg != null) {
					message = msg;
				} else if (code != null && code.length() != 0) {
					// append the error code
					message = String.format(Utils.getString(R.string.merchantware_error_message), message, code);
				} else {
					message = String.format(Utils.getString(R.string.merchantware_no_code_error_message), message);
				}
				_errorMessage = message;
				hasError = true;
			}
		}
		return hasError;
	}

	/**
	 * The fault's faultstring becomes the error message shown to the caller.
	 */
	private void handleFault(Map fault) {
		_errorMessage = (String) fault.get(FAULT_STRING_ELEMENT_NAME);
		// A fault without a faultstring, or with an empty one, is still reported as a failure.
		if (StringUtils.isEmpty(_errorMessage)) {
			invalidResponse();
		}
	}
}
