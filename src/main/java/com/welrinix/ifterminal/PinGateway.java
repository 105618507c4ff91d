/*
 * Turns GatewayRequest objects into JSON POSTs for the Pin API and wraps raw replies in
 * PinResponse. Only AUTH_CAPTURE charges and CREDIT refunds of an earlier charge are built, and
 * any other type throws. The private key and currency come from GatewaySettings at construction.
 * The key both picks the host and serves as the Basic credential on every request.
 */
package com.welrinix.ifterminal;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Currency;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class PinGateway extends Gateway {

	static final class Endpoints {
		static final String Production = "https://api.pin.net.au";
		static final String Testing = "https://test-api.pin.net.au";
	}

	/**
	 * The configured key is compared with this constant: an equal key sends requests to the test
	 * host, and any other key sends them to production.
	 */
	private static final String TEST_API_KEY = "YOUR_PIN_TEST_API_KEY";

	String _privateApiKey;
	Currency _currency;

	public PinGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		_privateApiKey = Validate.notEmpty(settings.getPassword());
		_currency = Validate.notNull(settings.getCurrency());
	}

	@Override
	public Currency getCurrency() {
		return _currency;
	}

	/**
	 * Returns a message to reject the request, or null to accept it. Only credits tied to an
	 * earlier transaction are checked: with 1000 cents captured, a 500-cent refund is rejected,
	 * while 1000 or more passes.
	 */
	@Override
	public String validateRequest(GatewayRequest request) {
		if ((request != null)
				&& (request.getTransactionType() == GatewayRequest.TransactionType.CREDIT)
				&& (request.getReferencedTransaction() != null)
				&& (request.getTotalAmount().getAmountInCents() < request
						.getReferencedTransaction().getCapturedAmount()
						.getAmountInCents())) {
			// Pin only supports full refunds.
			return Utils.getString(R.string.pin_full_refunds_only_message);
		}
		return null;
	}
	
	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		try {
			JSONObject transaction = new JSONObject();
			if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
				// Amounts go out as a string of whole cents, e.g. "1999" for 19.99, with the
				// currency of the request's amount rather than _currency.
				transaction.put("amount", String.valueOf(req.getTotalAmount().getAmountInCents()));
				transaction.put("currency", req.getTotalAmount().getCurrency().getCurrencyCode());
				transaction.put("description", req.getDescription());
				transaction.put("email", req.getEmail());
				JSONObject card = new JSONObject();
				card.put("number", req.getCardNumber());
				card.put("expiry_month", req.getExpirationMonth());
				card.put("expiry_year", req.getFourDigitExpirationYear());
				card.put("cvc", req.getCardCode());
				card.put("name", req.getFullName());
				card.put("address_line1", req.getAddress());
				card.put("address_city", req.getCity());
				card.put("address_state", req.getState());
				card.put("address_zip", req.getZip());
				card.put("address_country", req.getCountry());
				transaction.put("card", card);
			} else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
				// Refunds send no fields in the body.
			} else {
				throw new RuntimeException("Unsupported transaction type");
			}
			// The URL depends on the transaction type, and for a CREDIT the body sent is the empty
			// object {}.
			HttpEntityEnclosingRequestBase request = getHttpRequestObject(req);
			request.addHeader("Content-Type",	"application/json; charset=utf-8");
			request.addHeader("Accept", "application/json");
			request.addHeader("Authorization", getAuthorizationHeaderValue());

			request.setEntity(new StringEntity(transaction.toString(), "UTF-8"));
			return request;
		} catch (UnsupportedEncodingException ex) {
			// Checked exceptions are logged and rethrown unchecked.
			Log.e("UnsupportedEncodingException while creating Pin request: %s", ex.getMessage());
			throw new RuntimeException(ex);
		} catch (JSONException ex) {
			Log.e("JSONException while creating Pin request: %s", ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest,
			String responseData) {
		return new PinResponse(responseData);
	}

	/**
	 * Assumes o is a PinGateway; the cast throws for any other Gateway.
	 */
	@Override
	protected boolean settingsMatches(Gateway o) {
		PinGateway g = (PinGateway) o;
		return ObjectUtils.equals(_privateApiKey, g._privateApiKey)
				&& ObjectUtils.equals(_currency, g._currency);
	}

	/**
	 * Pairs with createHttpRequest, which throws for VOID.
	 */
	@Override
	public boolean shouldTryVoidForFullRefund() {
		return false;
	}

	/**
	 * Only statuses outside both 2xx and 4xx count as errors: 200 and 422 give false, while 302
	 * and 500 give true.
	 */
	@Override
	public boolean isHttpError(int statusCode) {
		return ((statusCode < 200) || (statusCode >= 300))
				&& ((statusCode < 400) || (statusCode >= 500));
	}

	private HttpEntityEnclosingRequestBase getHttpRequestObject(GatewayRequest req) {
		String endpoint;
		if (TEST_API_KEY.equals(_privateApiKey)) {
			endpoint = Endpoints.Testing;
		} else {
			endpoint = Endpoints.Production;
		}
		ITransactionLogEntry refTransaction = req.getReferencedTransaction();
		switch (req.getTransactionType()) {
		case AUTH_CAPTURE:
			return new HttpPost(String.format("%s/1/charges", endpoint));
		case CREDIT:
			// A CREDIT without a referenced transaction falls through to default and throws, since
			// the refund URL needs the earlier charge's gateway id.
			if(refTransaction != null) {
				return new HttpPost(String.format("%s/1/charges/%s/refunds", endpoint, refTransaction.getGatewayTransactionId()));
			}
		default:
			throw new RuntimeException("Unsupported transaction type");
		}
	}

	private String getAuthorizationHeaderValue() {
		// Basic credentials with the key as user name and an empty password, i.e. the bytes of
		// "key:"; NO_WRAP keeps the Base64 text on one header line.
		return "Basic " + Base64.encodeToString(String.format("%s:", _privateApiKey).getBytes(), Base64.NO_WRAP);
	}
	
}
