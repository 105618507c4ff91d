/*
 * Parses a newline-separated key=value gateway reply into a map and exposes the payment result
 * read from it. The constructor does all the parsing up front. It fills _values, then walks the
 * indexed error entries to build _extendedErrorMsg, so every getter afterwards is a plain map
 * lookup. Success depends on the r_status code alone, and getErrorMessage picks its text by that
 * code, falling back to the extended or the generic form.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class AcceptivaResponse extends GatewayResponse
{
	static final String RESPONSE_AMOUNT = "r_authamount";
	static final String RESPONSE_AUTH_CODE = "r_authcode";
	static final String RESPONSE_AUTH_RESPONSE = "r_authresponse";
	static final String RESPONSE_AVS_RESPONSE = "r_authavs";
	static final String RESPONSE_CARD_CODE_RESPONSE = "r_authcvv";
	static final String RESPONSE_DESCRIPTION = "r_authdescript";
	static final String RESPONSE_ERROR_FIELD_PREFIX = "r_error_fld";
	static final String RESPONSE_ERROR_MESSAGE_PREFIX = "r_error_str";
	static final String RESPONSE_STATUS_CODE = "r_status";
	static final String RESPONSE_STATUS_MESSAGE = "r_status_str";
	static final String RESPONSE_TRANSACTION_ID = "r_transid";

	static final String STATUS_APPROVED = "000";
	static final String STATUS_APPROVED_TEST = "001";
	static final String STATUS_BAD_MERCHANT_ACCOUNT_CODE = "301";
	static final String STATUS_BAD_PAGE_ID = "400";
	static final String STATUS_TRANSACTION_DATA_ERROR = "500";

	/**
	 * Maps the form field names reported in error entries to readable labels; it is shared by all
	 * instances and filled once through an anonymous-subclass initializer.
	 */
	static final HashMap<String, String> s_friendlyFieldNameMappings = new HashMap<String, String>()
	{
		{
			put("amount_20_21_fcy", "Recurring Frequency");
			put("recur_start_date_20", "Recurring Start Date");
			put("amount_20_23_end_amt", "Recurring Total Amount");
			put("amount_20_23_end_num", "Recurring # of Payments");
			put("recur_end_date_20", "Recurring End Date");
			put("combined_amounts", "Total Amount");
			put("fname", "First Name");
			put("lname", "Last Name");
			put("ccname", "Card Name");
			put("ccnum", "Card Number");
			put("ccsec", "Card Code");
			put("ccexp", "Card Expiration Date");
			put("address", "Address");
			put("city", "City");
			put("state", "State");
			put("zip", "Zip");
			put("country", "Country");
			put("phone", "Phone");
			put("email", "Email");
		}
	};

	/**
	 * A key whose line has no '=' is present with a null value; a repeated key keeps the last
	 * value seen.
	 */
	Map<String,String> _values;
	/**
	 * Null when there is no complete error pair at index 0, never an empty string.
	 */
	String _extendedErrorMsg;

	public AcceptivaResponse(String responseData)
	{
		Validate.notNull(responseData);
		String[] keyValuePairs = responseData.split("\n");
		_values = new HashMap<>();
		for(String kvp: keyValuePairs)
		{
			// Splits at the first '=' only, so a value such as "a=b" after the key keeps its own
			// '='.
			int i = kvp.indexOf("=");
			if(i < 0)
			{
				_values.put(kvp, null);
			}
			else
			{
				String key = kvp.substring(0, i);
				String value = kvp.substring(i + 1);
				_values.put(key, value);
			}
		}

		String errorMsg = "";
		// Looks for the pairs r_error_fld[i] and r_error_str[i] from i = 0 upward and stops at the
		// first index missing either key, so entries after a gap are dropped. A key present with a
		// null value still counts, and its null is printed as text.
		for(int i=0; ;++i)
		{
			String fieldKey = String.format(Utils.rootLocale(), "%s[%d]", RESPONSE_ERROR_FIELD_PREFIX, i);
			String messageKey = String.format(Utils.rootLocale(), "%s[%d]", RESPONSE_ERROR_MESSAGE_PREFIX, i);
			if(!_values.containsKey(fieldKey) || !_values.containsKey(messageKey))
				break;

			// For r_error_fld[0]=ccnum and r_error_str[0]=Invalid this appends "• Invalid (Card
			// Number)" and a newline.
			errorMsg += String.format(Utils.rootLocale(), "\u2022 %s (%s)\n", _values.get(messageKey), getFriendlyNameForField(_values.get(fieldKey)));
		}
		// Turning "" into null lets getErrorMessage choose the generic format when no error pairs
		// were found.
		if(StringUtils.isEmpty(errorMsg))
			errorMsg = null;
		_extendedErrorMsg = errorMsg;
	}

	@Override
	public String getAuthorizationCode()
	{
		return _values.get(RESPONSE_AUTH_CODE);
	}

	@Override
	public String getAvsResponse()
	{
		return _values.get(RESPONSE_AVS_RESPONSE);
	}

	@Override
	public String getCardCodeResponse()
	{
		return _values.get(RESPONSE_CARD_CODE_RESPONSE);
	}

	@Override
	public String getErrorMessage()
	{
		String errorMessage;
		if(isSuccess())
		{
			errorMessage = null;
		}
		else
		{
			// A missing r_status arrives here as null and falls through to the generic message.
			String statusCode = getStatusCode();
			if(STATUS_BAD_PAGE_ID.equals(statusCode))
				errorMessage = Utils.getString(R.string.acceptiva_bad_page_id);
			else if(STATUS_BAD_MERCHANT_ACCOUNT_CODE.equals(statusCode))
				errorMessage = Utils.getString(R.string.acceptiva_bad_merchant_acocunt_code);
			else
			{
				if(_extendedErrorMsg != null)
					errorMessage = Utils.getString(R.string.acceptiva_extended_error, _values.get(RESPONSE_STATUS_MESSAGE), statusCode, _extendedErrorMsg);
				else
					errorMessage = Utils.getString(R.string.acceptiva_generic_error, _values.get(RESPONSE_STATUS_MESSAGE), statusCode);
			}
		}
		return errorMessage;
	}

	/**
	 * Unknown names, including null, are returned unchanged.
	 */
	public String getFriendlyNameForField(String field)
	{
		if(s_friendlyFieldNameMappings.containsKey(field))
			return s_friendlyFieldNameMappings.get(field);
		return field;
	}

	public String getStatusCode()
	{
		return _values.get(RESPONSE_STATUS_CODE);
	}

	@Override
	public String getTransactionId()
	{
		return _values.get(RESPONSE_TRANSACTION_ID);
	}

	@Override
	public boolean isError()
	{
		return !isSuccess();
	}

	@Override
	public boolean isSuccess()
	{
		String statusCode = getStatusCode();
		// Both the live code 000 and the test code 001 count as approved; any other value, or
		// none, is a failure.
		return STATUS_APPROVED.equals(statusCode) || STATUS_APPROVED_TEST.equals(statusCode);
	}

	@Override
	public boolean isTestTransaction()
	{
		return STATUS_APPROVED_TEST.equals(getStatusCode());
	}
}
