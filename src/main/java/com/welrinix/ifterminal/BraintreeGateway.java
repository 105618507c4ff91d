/*
 * Builds XML requests for the Braintree REST API and hands replies to BraintreeResponse.
 * createHttpRequest assembles ordered nested maps for sales and refunds, while
 * getHttpRequestObject picks the URL and HTTP method. Basic authentication is built from the
 * public and private keys, and the map is then serialized under a transaction root element.
 * Merchant id, both keys and the currency come from GatewaySettings, and together they decide
 * settingsMatches.
 */
package com.welrinix.ifterminal;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class BraintreeGateway extends Gateway {

	static final String TRANSACTION_ELEMENT_NAME = "transaction";
	static final String BRAINTREE_API_VERSION = "3";
	/**
	 * Only this merchant id routes requests to the sandbox host.
	 */
	static final String SANDBOX_MERCHANT_ID = "YOUR_BRAINTREE_SANDBOX_MERCHANT_ID";

	String _merchantId;
	String _publicKey;
	String _privateKey;
	Currency _currency;

	static final class Endpoints {
		static final String Production = "https://www.braintreegateway.com";
		static final String Sandbox = "https://sandbox.braintreegateway.com";
	}

	/**
	 * All three credentials must be non-empty and a currency must be set; that currency is what
	 * getCurrency returns.
	 */
	public BraintreeGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		this._merchantId = Validate.notEmpty(settings.getLogin());
		this._publicKey = Validate.notEmpty(settings.getPassword());
		this._privateKey = Validate.notEmpty(settings.getPassword2());
		this._currency = Validate.notNull(settings.getCurrency());
	}

	@Override
	public Currency getCurrency() {
		return this._currency;
	}

	@Override
	public HttpUriRequest createHttpRequest(final GatewayRequest req) {
		HashMap<String, Object> transaction = null;
		if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
			// LinkedHashMap keeps insertion order, so XML elements come out in the order they are
			// put here.
			transaction = new LinkedHashMap<String, Object>() {
				{
					put("type", "sale");
					put("amount", req.getTotalAmount().formattedAmountBare());
					put("order-id", req.getInvoiceNumber());
				}
			};

			Money tax = req.getTaxAmount();
			// Tax is sent whenever it is present, including a zero amount.
			if (tax != null)
				transaction.put("tax-amount", tax.formattedAmountBare());

			HashMap<String, String> card = new LinkedHashMap<String, String>() {
				{
					put("number", req.getCardNumber());
					put("expiration-month", req.getExpirationMonth());
					put("expiration-year", req.getFourDigitExpirationYear());
					put("cvv", req.getCardCode());
					put("cardholder-name", req.getFullName());
				}
			};

			final HashMap<String, String> billing = new LinkedHashMap<String, String>() {
				{
					put("first-name", req.getFirstName());
					put("last-name", req.getLastName());
					put("company", req.getCompany());
					put("street-address", req.getAddress());
					put("locality", req.getCity());
					put("region", req.getState());
					put("postal-code", req.getZip());
				}
			};

			HashMap<String, String> customer = new LinkedHashMap<String, String>() {
				{
					put("first-name", req.getFirstName());
					put("last-name", req.getLastName());
					put("company", req.getCompany());
					put("phone", req.getPhone());
					put("email", req.getEmail());
				}
			};

			// Asks for the sale to be submitted for settlement in the same call, matching the
			// AUTH_CAPTURE type.
			HashMap<String, String> options = new LinkedHashMap<String, String>() {
				{
					put("submit-for-settlement", "true");
				}
			};

			final String country = req.getCountry();
			// The length of the country string picks the element: "US" goes to
			// country-code-alpha2, "USA" to country-code-alpha3, and "United States" to
			// country-name.
			if (country != null) {
				if (country.length() == 2)
					billing.put("country-code-alpha2", country);
				else if (country.length() == 3)
					billing.put("country-code-alpha3", country);
				else
					billing.put("country-name", country);
			}

			// Each nested map becomes a child element of the transaction element.
			transaction.put("credit-card", card);
			transaction.put("billing", billing);
			transaction.put("customer", customer);
			transaction.put("options", options);
		}
		else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
			// A refund body holds only the amount; the transaction being refunded is named in the
			// URL.
			transaction = new LinkedHashMap<String, Object>() {
				{
					put("amount", req.getTotalAmount().formattedAmountBare());
				}
			};
		}
		else if (req.getTransactionType() == GatewayRequest.TransactionType.VOID) {
			// no transaction data
		}
		// Throws for any type without a URL, and for refunds or voids with no referenced
		// transaction, before any headers are added.
		HttpEntityEnclosingRequestBase request = getHttpRequestObject(req);
		request.addHeader("Content-Type","application/xml");
		request.addHeader("Accept","application/xml");
		request.addHeader("X-ApiVersion",BRAINTREE_API_VERSION);
		request.addHeader("Authorization", getAuthorizationHeaderValue());

		// transaction is null only for VOID, since other unknown types already threw above, so
		// voids go out with no body.
		if (transaction != null) {
			try {
				Utils.removeNullAndEmptyEntries(transaction);
				SimpleXmlSerializer serializer = new SimpleXmlSerializer(TRANSACTION_ELEMENT_NAME, null);
				// The XML is encoded as UTF-8, and an UnsupportedEncodingException is rethrown
				// unchecked.
				request.setEntity(new StringEntity(serializer.serialize(transaction), "UTF-8"));
			}
			catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
		return request;
	}

	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest,
			String responseData) {
		return new BraintreeResponse(responseData);
	}

	@Override
	protected boolean settingsMatches(Gateway o) {
		BraintreeGateway g = (BraintreeGateway)o;
		return ObjectUtils.equals(this._merchantId, g._merchantId)
				&& ObjectUtils.equals(this._publicKey, g._publicKey)
				&& ObjectUtils.equals(this._privateKey, g._privateKey)
				&& ObjectUtils.equals(this._currency, g._currency);
	}

	@Override
	public boolean shouldTryVoidForFullRefund() {
		return true;
	}

	@Override
	public boolean isHttpError(int statusCode) {
		// 201 and 422 are also accepted, so created records and validation failures still reach
		// BraintreeResponse for parsing.
		return statusCode != HttpStatus.SC_OK
				&& statusCode != HttpStatus.SC_CREATED
				&& statusCode != HttpStatus.SC_UNPROCESSABLE_ENTITY;
	}
	
	private HttpEntityEnclosingRequestBase getHttpRequestObject(GatewayRequest req) {
		String endPoint = (SANDBOX_MERCHANT_ID.equals(this._merchantId)) ? Endpoints.Sandbox : Endpoints.Production;
		endPoint += String.format("/merchants/%s",this._merchantId);
		ITransactionLogEntry refTransaction = req.getReferencedTransaction();
		switch (req.getTransactionType()) {
			case AUTH_CAPTURE:
				return new HttpPost(endPoint + "/transactions");
			case CREDIT:
				if (refTransaction != null)
					return new HttpPost(String.format("%s/transactions/%s/refund",endPoint,refTransaction.getGatewayTransactionId()));
				break;
			case VOID:
				if (refTransaction != null)
					return new HttpPut(String.format("%s/transactions/%s/void",endPoint,refTransaction.getGatewayTransactionId()));
				break;
			default:
				break;
		}
		throw new RuntimeException("Unsupported transaction type");
	}

	private String getAuthorizationHeaderValue() {
		// Encodes "publicKey:privateKey" with NO_WRAP so the header value contains no line breaks;
		// getBytes uses the platform default charset.
		return "Basic " + Base64.encodeToString(String.format("%s:%s", this._publicKey, this._privateKey).getBytes(),Base64.NO_WRAP);
	}
}
