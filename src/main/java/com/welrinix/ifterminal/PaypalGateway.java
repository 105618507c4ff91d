/*
 * Holds PayPal API credentials, test mode and currency, all fixed at construction. Each
 * GatewayRequest becomes a form-encoded POST to the sandbox or production NVP endpoint, and the
 * replies go to PaypalResponse. The transaction type alone decides which API method and which
 * fields are sent.
 */
package com.welrinix.ifterminal;

import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builds PayPal NVP API calls: DoDirectPayment for sales and authorizations, RefundTransaction,
 * DoVoid and DoCapture for requests that reference an earlier transaction. Swiped cards are sent
 * as the number and expiration read from the track.
 */
public final class PaypalGateway extends Gateway {

	/**
	 * Test mode picks Sandbox, otherwise Production. isTestServer reports the same flag.
	 */
	static final class Endpoints {
		static final String Production = "https://api-3t.paypal.com/nvp";
		static final String Sandbox = "https://api-3t.sandbox.paypal.com/nvp";
	}

	/**
	 * Sent as VERSION with every call.
	 */
	static final String API_VERSION = "56.0";

	String _user;
	String _password;
	String _signature;
	boolean _testMode;
	Currency _currency;

	public PaypalGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		_user = Validate.notEmpty(settings.getLogin());
		_password = Validate.notEmpty(settings.getPassword());
		_signature = Validate.notEmpty(settings.getPassword2());
		_testMode = settings.getTestMode();
		// All three credentials must be non-empty and the currency non-null, or Validate throws
		// during construction.
		_currency = Validate.notNull(settings.getCurrency());
	}

	@Override
	public Currency getCurrency() {
		// This value comes from the settings. Each request instead sends the currency of its own
		// total amount.
		return _currency;
	}

	@Override
	public boolean isTestMode() {
		return _testMode;
	}

	@Override
	public boolean isTestServer() {
		return _testMode;
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("USER", _user);
		fields.put("PWD", _password);
		fields.put("SIGNATURE", _signature);
		fields.put("VERSION", API_VERSION);
		GatewayRequest.TransactionType type = req.getTransactionType();
		// AUTH_ONLY sends PAYMENTACTION Authorization and AUTH_CAPTURE sends Sale. Both send the
		// full card and billing details, with TAXAMT only when a tax amount exists.
		if (type == GatewayRequest.TransactionType.AUTH_CAPTURE || type == GatewayRequest.TransactionType.AUTH_ONLY) {
			fields.put("METHOD", "DoDirectPayment");
			fields.put("PAYMENTACTION", type == GatewayRequest.TransactionType.AUTH_ONLY ? "Authorization" : "Sale");
			fields.put("AMT", req.getTotalAmount().formattedAmountBare());
			fields.put("CURRENCYCODE", req.getTotalAmount().getCurrency().getCurrencyCode());
			if (req.getTaxAmount() != null) {
				fields.put("TAXAMT", req.getTaxAmount().formattedAmountBare());
			}
			fields.put("CREDITCARDTYPE", req.getCardType());
			fields.put("ACCT", req.getCardNumber());
			fields.put("EXPDATE", req.getExpirationWithFourDigitYear());
			fields.put("CVV2", req.getCardCode());
			fields.put("FIRSTNAME", req.getFirstName());
			fields.put("LASTNAME", req.getLastName());
			fields.put("STREET", req.getAddress());
			fields.put("CITY", req.getCity());
			fields.put("STATE", req.getState());
			fields.put("ZIP", req.getZip());
			fields.put("COUNTRYCODE", req.getCountry());
			fields.put("SHIPTOPHONENUM", req.getPhone());
			fields.put("EMAIL", req.getEmail());
			fields.put("INVNUM", req.getInvoiceNumber());
			fields.put("DESC", req.getDescription());
		} else if (type == GatewayRequest.TransactionType.CREDIT) {
			fields.put("METHOD", "RefundTransaction");
			// Every branch except the first reads the referenced transaction, so a refund, void or
			// capture without one throws a NullPointerException. REFUNDTYPE is always Partial, and
			// the amount is the request's total.
			fields.put("TRANSACTIONID", req.getReferencedTransaction().getGatewayTransactionId());
			fields.put("REFUNDTYPE", "Partial");
			fields.put("AMT", req.getTotalAmount().formattedAmountBare());
			fields.put("CURRENCYCODE", req.getTotalAmount().getCurrency().getCurrencyCode());
		} else if (type == GatewayRequest.TransactionType.VOID) {
			fields.put("METHOD", "DoVoid");
			// A void sends only the authorization id, with no amount or currency.
			fields.put("AUTHORIZATIONID", req.getReferencedTransaction().getGatewayTransactionId());
		} else {
			fields.put("METHOD", "DoCapture");
			fields.put("AUTHORIZATIONID", req.getReferencedTransaction().getGatewayTransactionId());
			fields.put("AMT", req.getTotalAmount().formattedAmountBare());
			fields.put("CURRENCYCODE", req.getTotalAmount().getCurrency().getCurrencyCode());
			fields.put("COMPLETETYPE", "Complete");
		}
		Utils.removeNullAndEmptyEntries(fields);

		HttpPost request = new HttpPost(_testMode ? Endpoints.Sandbox : Endpoints.Production);
		request.setEntity(new FormData(fields).createEntity());
		return request;
	}

	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
		return new PaypalResponse(responseData);
	}

	@Override
	protected boolean settingsMatches(Gateway o) {
		// The cast assumes the other gateway is a PaypalGateway. Only the three credentials are
		// compared, null-safely.
		PaypalGateway g = (PaypalGateway) o;
		return ObjectUtils.equals(_user, g._user) && ObjectUtils.equals(_password, g._password)
				&& ObjectUtils.equals(_signature, g._signature);
	}
}
