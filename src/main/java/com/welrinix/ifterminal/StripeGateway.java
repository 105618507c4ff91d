/*
 * Sends card payments and refunds to the Stripe REST API as form-encoded POSTs with Basic
 * authorization from the secret key. A charge needs two requests: one turns card or swipe data
 * into a token, and a second charges that token; a refund posts the amount to the referenced
 * charge's refund URL. createHttpRequestInternal builds each body, and getHttpRequestObject picks
 * its URL from the transaction type and whether a token is present. Each response body is parsed
 * by StripeResponse, and isHttpError lets Stripe's usual error statuses through so their bodies
 * can be parsed as well.
 */
package com.welrinix.ifterminal;

import android.util.Base64;

import java.io.IOException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public final class StripeGateway extends Gateway {

	static final class Endpoints {
		final static String Production = "https://api.stripe.com/v1";
	}

	/**
	 * The secret API key, sent as the Basic auth user name with an empty password; the constructor
	 * rejects a null or empty value.
	 */
	String _privateApiKey;
	Currency _currency;

	public StripeGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		_privateApiKey = Validate.notEmpty(settings.getPassword());
		_currency = Validate.notNull(settings.getCurrency());
	}

	@Override
	public Currency getCurrency() {
		return _currency;
	}

	@Override
	public GatewayResponse getResponse(HttpClient client, GatewayRequest gatewayRequest) throws IOException, HttpResponseException {
		GatewayResponse response;
		// createHttpRequest passes no token, so the first exchange here makes the token, and the
		// transaction id parsed from that response is used as the token for the charge.
		if (gatewayRequest.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
			//Charging takes two requests:
			// (1)create a token, and (2)use the token to charge the card.
			response = super.getResponse(client, gatewayRequest);
			if (!response.isError()) {
				HttpUriRequest request = createHttpRequestInternal(gatewayRequest, response.getTransactionId());
				HttpResponse httpResponse = client.execute(request, new BasicHttpContext());
				// Same status rule as isHttpError; on a real HTTP error the body is consumed
				// before throwing, so its stream is not left open.
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (isHttpError(statusCode)) {
					if (httpResponse.getEntity() != null) {
						httpResponse.getEntity().consumeContent();
					}
					throw new HttpResponseException(statusCode, httpResponse.getStatusLine().toString());
				}
				// The charge response replaces the token response, so callers see the charge
				// outcome.
				response = createGatewayResponse(gatewayRequest, EntityUtils.toString(httpResponse.getEntity()));
			}
		}
		else {
			response = super.getResponse(client, gatewayRequest);
		}
		return response;
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		return createHttpRequestInternal(req, null);
	}

	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
		return new StripeResponse(responseData);
	}

	/**
	 * Two Stripe gateways match only when both the key and the currency are equal.
	 */
	@Override
	protected boolean settingsMatches(Gateway o) {
		StripeGateway g = (StripeGateway) o;
		boolean result = ObjectUtils.equals(_privateApiKey, g._privateApiKey);
		result &= ObjectUtils.equals(_currency, g._currency);
		return result;
	}

	@Override
	public boolean shouldTryVoidForFullRefund() {
		return false;
	}

	/**
	 * 200, 400, 401, 402 and 404 all return a body that StripeResponse parses, so only other codes
	 * count as transport errors.
	 */
	@Override
	public boolean isHttpError(int statusCode) {
		return (statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_BAD_REQUEST) && (statusCode != HttpStatus.SC_UNAUTHORIZED)
				&& (statusCode != HttpStatus.SC_PAYMENT_REQUIRED) && (statusCode != HttpStatus.SC_NOT_FOUND);
	}

	/**
	 * A null cardToken means the token step of a charge; a non-null one means the charge step.
	 * CREDIT sends only the amount, and any other type throws.
	 */
	private HttpUriRequest createHttpRequestInternal(GatewayRequest req, String cardToken) {
		Map<String, String> transaction = new HashMap<String, String>();
		if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
			if (cardToken == null) {
				//(1) token
				transaction.put("card[cvc]", req.getCardCode());
				transaction.put("card[address_line1]", req.getAddress());
				transaction.put("card[address_city]", req.getCity());
				transaction.put("card[address_state]", req.getState());
				transaction.put("card[address_zip]", req.getZip());
				transaction.put("card[address_country]", req.getCountry());
				TrackData trackData = req.getTrackData();
				// Swipe data replaces the number, expiry and name fields; CVC and address are sent
				// in both cases.
				if (trackData != null) {
					transaction.put("card[swipe_data]", trackData.generateTrackDataString());
				}
				else {
					transaction.put("card[number]", req.getCardNumber());
					transaction.put("card[exp_month]", req.getExpirationMonth());
					transaction.put("card[exp_year]", req.getExpirationYear());
					transaction.put("card[name]", req.getFullName());
				}
			}
			else {
				//(2) charge
				transaction.put("amount", String.valueOf(req.getTotalAmount().getAmountInCents()));
				// The currency comes from the request total, not from the gateway's own _currency
				// field.
				transaction.put("currency", req.getTotalAmount().getCurrency().getCurrencyCode());
				transaction.put("description", req.getDescription());
				transaction.put("card", cardToken);
			}
		}
		else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
			transaction.put("amount", String.valueOf(req.getTotalAmount().getAmountInCents()));
		}
		else {
			throw new RuntimeException("Unsupported transaction type");
		}

		// URL selection may throw for a CREDIT with no referenced transaction, so that check
		// happens before any header is set.
		HttpEntityEnclosingRequestBase request = getHttpRequestObject(req, cardToken);
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");
		request.addHeader("Accept", "application/json");
		request.addHeader ("Authorization", getAuthorizationHeaderValue ());

		// Null and empty values are removed first, so optional fields such as address parts are
		// left out of the form body.
		Utils.removeNullAndEmptyEntries(transaction);
		FormData data = new FormData(transaction);
		request.setEntity(data.createEntity());
		return request;
	}

	private HttpEntityEnclosingRequestBase getHttpRequestObject(GatewayRequest req, String cardToken) {
		HttpEntityEnclosingRequestBase request;
		GatewayRequest.TransactionType transactionType = req.getTransactionType();
		ITransactionLogEntry refTransaction = req.getReferencedTransaction();
		switch (transactionType) {
		case AUTH_CAPTURE:
			if (cardToken == null) {
				request = new HttpPost (String.format("%s/tokens", Endpoints.Production));
			}
			else {
				request = new HttpPost (String.format("%s/charges", Endpoints.Production));
			}
			break;
		case CREDIT:
			// Refunds target the referenced transaction's gateway id, which is the charge to
			// refund.
			if (refTransaction != null) {
				request = new HttpPost(String.format("%s/charges/%s/refund", Endpoints.Production, refTransaction.getGatewayTransactionId()));
			}
			else {
				throw new RuntimeException("Unsupported transaction type");
			}
			break;
		default:
			throw new RuntimeException("Unsupported transaction type");
		}
		return request;
	}

	/**
	 * Encodes "key:" with NO_WRAP so the header value stays on one line; getBytes uses the
	 * platform default charset.
	 */
	private String getAuthorizationHeaderValue() {
		return String.format("Basic %s", Base64.encodeToString(String.format("%s:", _privateApiKey).getBytes(), Base64.NO_WRAP));
	}
}
