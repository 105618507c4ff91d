/*
 * Builds a validated charge request from either an Android Bundle or a callback Uri, then copies
 * it onto a GatewayRequest. Both constructors read the same named fields and call validateFields.
 * validateFields checks each non-null value against a regex in Patterns and throws
 * IllegalArgumentException on a mismatch or a plain-http return URL. The Uri form also reads the
 * return URL, and it gathers every query parameter not named by a static key constant into the
 * extra-params Bundle. setupRequest validates again, copies the contact fields, checks the
 * currency and converts the amount to Money.
 */
package com.welrinix.ifterminal;

import android.net.Uri;
import android.os.Bundle;

import com.welrinix.chargeapi.ChargeRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ChargeRequestInternal extends ChargeRequest {

	/**
	 * Reads every static field of the given class reflectively and casts its value to String, so
	 * the class must declare only String constants; the values, not the field names, become the
	 * known keys. A field that cannot be read is logged and left out.
	 */
	static List<String> staticFieldValues(Class c) {
		List<String> paramKeyValues = new ArrayList<String>();
		Field[] fields = c.getDeclaredFields();
		for (Field field : fields) {
			try {
				if (Modifier.isStatic(field.getModifiers()))
					paramKeyValues.add((String) field.get(null));
			} catch (IllegalAccessException ex) {
				Log.e("problem extracting param key: %s -- %s",
						field.getName(), ex.getMessage());
			}
		}
		return paramKeyValues;
	}
	
    protected String _returnURL;
    
	/**
	 * The Bundle form takes extras straight from the extraParams entry and never sets _returnURL,
	 * so it stays null and passes its checks.
	 */
	public ChargeRequestInternal(Bundle request) {

		_returnAppName = request.getString("returnAppName");
		_returnImmediately = request.getString("returnImmediately");
		_address = request.getString("address");
		_amount = request.getString("amount");
		_amountFixed = request.getString("amountFixed");
		_city = request.getString("city");
		_company = request.getString("company");
		_country = request.getString("country");
		_currency = request.getString("currency");
		_description = request.getString("description");
		_email = request.getString("email");
		_extraParams = request.getBundle("extraParams");
		_firstName = request.getString("firstName");
		_invoiceNumber = request.getString("invoiceNumber");
		_lastName = request.getString("lastName");
		_phone = request.getString("phone");
		_state = request.getString("state");
		_taxRate = request.getString("taxRate");
		_zip = request.getString("zip");

		validateFields();
	}

	public ChargeRequestInternal(Uri request) {

		_returnAppName = request.getQueryParameter("returnAppName");
		_returnImmediately = request.getQueryParameter("returnImmediately");
        _returnURL = request.getQueryParameter(InternalKeys.RETURN_URL);
		_address = request.getQueryParameter("address");
		_amount = request.getQueryParameter("amount");
		_amountFixed = request.getQueryParameter("amountFixed");
		_city = request.getQueryParameter("city");
		_company = request.getQueryParameter("company");
		_country = request.getQueryParameter("country");
		_currency = request.getQueryParameter("currency");
		_description = request.getQueryParameter("description");
		_email = request.getQueryParameter("email");
		_firstName = request.getQueryParameter("firstName");
		_invoiceNumber = request.getQueryParameter("invoiceNumber");
		_lastName = request.getQueryParameter("lastName");
		_phone = request.getQueryParameter("phone");
		_state = request.getQueryParameter("state");
		_taxRate = request.getQueryParameter("taxRate");
		_zip = request.getQueryParameter("zip");

		// retrieve known keys
		List<String> nonExtraParamKeys = new ArrayList<String>();
		// Only values held by static constants in these two classes count as known; any other
		// query name, e.g. a custom orderRef, goes into the extras.
		nonExtraParamKeys.addAll(staticFieldValues(ChargeRequest.Keys.class));
		nonExtraParamKeys.addAll(staticFieldValues(InternalKeys.class));
		
		// every query parameter that is not a known key becomes an extra param
		java.net.URI uri;
		try {
			// The android Uri is re-parsed as java.net.URI so URLEncodedUtils can split and decode
			// its query; a malformed string surfaces as IllegalArgumentException.
			uri = new java.net.URI(request.toString());
		}
		catch (URISyntaxException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
		_extraParams = new Bundle();
		List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, "UTF-8");
		// Extras are stored in query order through putString, so a repeated unknown name keeps its
		// last value, whereas getQueryParameter above takes the first value of a named field.
		for (NameValuePair nvp : queryParams) {
			String key = nvp.getName();
			if (nonExtraParamKeys.contains(key)) continue;
			String paramValue = nvp.getValue();
			_extraParams.putString(key, paramValue);
		}

		validateFields();
	}

	public String getReturnURL() {
		return _returnURL;
	}

	public void setReturnURL(String returnURL) {
		_returnURL = returnURL;
	}

	/**
	 * Only the exact string "1" counts as true; null or "0" give false, and validateFields allows
	 * nothing else.
	 */
	public boolean isAmountFixed() {
		return _amountFixed != null && _amountFixed.equals("1");
	}

	/**
	 * Validates again before copying, so a value changed after construction, such as through
	 * setReturnURL, is still checked. Tax rate, return fields and extras are not copied here. A
	 * requested currency must resolve to chosenCurrency or IllegalArgumentException is thrown. The
	 * amount string, already held to the AMOUNT pattern, becomes Money in the chosen currency.
	 */
	public void setupRequest(GatewayRequest request, Currency chosenCurrency) {

		validateFields();

		request.setAddress(_address);
		request.setCity(_city);
		request.setCompany(_company);
		request.setCountry(_country);
		request.setDescription(_description);
		request.setEmail(_email);
		request.setFirstName(_firstName);
		request.setInvoiceNumber(_invoiceNumber);
		request.setLastName(_lastName);
		request.setPhone(_phone);
		request.setState(_state);
		request.setZip(_zip);

		// check if chosen currency is same as the requested currency
		if (_currency != null
				&& chosenCurrency != Currency.getInstance(_currency))
			throw new IllegalArgumentException(String.format(
					"Currency %s is not supported.", _currency));

		// With no amount, no subtotal is set on the gateway request.
		if (_amount != null) {
			Money money = new Money(_amount, chosenCurrency);
			request.setSubtotalAmount(money);
		}

	}

	/**
	 * Same rule as isAmountFixed: only "1" is true.
	 */
	public boolean shouldReturnImmediately() {
		return _returnImmediately != null && _returnImmediately.equals("1");
	}

	/**
	 * Null values are skipped, so every field is optional here; only values that are present must
	 * fit their pattern.
	 */
	public void validateFields() {
		validateField(Patterns.RETURN_APP_NAME, _returnAppName,
				"returnAppName");
		validateField(Patterns.RETURN_IMMEDIATELY, _returnImmediately,
				"returnImmediately");
		validateField(Patterns.RETURN_URL, _returnURL, InternalKeys.RETURN_URL);
		validateField(Patterns.ADDRESS, _address, "address");
		validateField(Patterns.AMOUNT, _amount, "amount");
		validateField(Patterns.AMOUNT_FIXED, _amountFixed, "amountFixed");
		validateField(Patterns.CITY, _city, "city");
		validateField(Patterns.COMPANY, _company, "company");
		validateField(Patterns.COUNTRY, _country, "country");
		validateField(Patterns.CURRENCY, _currency, "currency");
		validateField(Patterns.DESCRIPTION, _description, "description");
		validateField(Patterns.EMAIL, _email, "email");
		validateField(Patterns.FIRST_NAME, _firstName, "firstName");
		validateField(Patterns.INVOICE_NUMBER, _invoiceNumber,
				"invoiceNumber");
		validateField(Patterns.LAST_NAME, _lastName, "lastName");
		validateField(Patterns.PHONE, _phone, "phone");
		validateField(Patterns.STATE, _state, "state");
		validateField(Patterns.TAX_RATE, _taxRate, "taxRate");
		validateField(Patterns.ZIP, _zip, "zip");

		// cannot use http urls for postback
		if (_returnURL != null) {
			if (_returnURL.startsWith("http") && !_returnURL.startsWith("https"))
				throw new IllegalArgumentException(
						"HTTP return URL not allowed. Switch to HTTPS.");
		}

	}

	public static class InternalKeys {

		public static final String RETURN_URL = "returnURL";

	}
	
	/**
	 * Pattern.matches requires the whole value to match; the exception names only the field, never
	 * its value.
	 */
	public void validateField(String pattern, String value, String name) {
		if (value != null && !Pattern.matches(pattern, value))
			throw new IllegalArgumentException(String.format(
					"Field '%s' is not valid.", name));
	}

	static class Patterns {

		// Patterns for non-extra fields

		public static final String RETURN_APP_NAME = "^.{1,12}$";

		public static final String RETURN_IMMEDIATELY = "^[01]$";
		
		/**
		 * Accepts any value containing a colon, e.g. "myapp:done"; the scheme is checked
		 * separately in validateFields.
		 */
		public static final String RETURN_URL = "^.*:.*$";
		
		public static final String ADDRESS = "^.{0,60}$";

		/**
		 * Requires exactly two decimals and no leading zero: "0.50" and "12.00" pass, while
		 * "012.00", "12.5" and "12" fail.
		 */
		public static final String AMOUNT = "^(0|[1-9][0-9]*)[.][0-9][0-9]$";

		public static final String AMOUNT_FIXED = "^[01]$";

		public static final String CITY = "^.{0,40}$";

		public static final String COMPANY = "^.{0,50}$";

		public static final String COUNTRY = "^.{0,60}$";

		/**
		 * Length only; whether the code is a real currency is settled by Currency.getInstance in
		 * setupRequest.
		 */
		public static final String CURRENCY = "^.{3}$";

		public static final String DESCRIPTION = "^.{0,255}$";

		public static final String EMAIL = "^.{0,255}$";

		public static final String FIRST_NAME  = "^.{0,50}$";

		public static final String INVOICE_NUMBER   = "^.{0,20}$";

		public static final String LAST_NAME    = "^.{0,50}$";

		public static final String PHONE  = "^.{0,25}$";

		public static final String STATE = "^.{0,40}$";

		/**
		 * Either the word default or one or two integer digits with up to three decimals: "8.875"
		 * and "7" pass, while "100" and "7." fail.
		 */
		public static final String TAX_RATE = "^(default|[0-9]{1,2}([.][0-9]{1,3})?)$";

		public static final String ZIP = "^.{0,20}$";

	}

}
