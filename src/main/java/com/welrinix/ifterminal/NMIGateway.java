/*
 * Builds an HTTP form POST for the NMI transaction API and parses replies with NMIResponse.
 * createHttpRequest maps the transaction type through s_transactionTypeMap, adds card data from
 * either track data or keyed entry, then the amount, customer, order and reference fields, and
 * appends the username and password last. Every request goes to the one URL in GATEWAY_URL. The
 * currency field sent comes from the request's total amount, while the currency held from the
 * settings is only reported by getCurrency and compared in settingsMatches.
 */
package com.welrinix.ifterminal;

import java.util.Currency;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public final class NMIGateway extends Gateway {
	static final String GATEWAY_URL = "https://secure.networkmerchants.com/api/transact.php";

	static final String FIELD_USERNAME = "username";
	static final String FIELD_PASSWORD = "password";

	static final String FIELD_TYPE = "type";
	static final String FIELD_CARD_NUMBER = "ccnumber";
	static final String FIELD_CARD_EXPIRATION = "ccexp";
	static final String FIELD_CARD_CODE = "cvv";
	static final String FIELD_TRACK_1 = "track_1";
	static final String FIELD_TRACK_2 = "track_2";
	static final String FIELD_TOTAL_AMOUNT = "amount";
	static final String FIELD_CURRENCY = "currency";
	static final String FIELD_TAX = "tax";

	static final String FIELD_EMAIL = "email";
	static final String FIELD_PHONE = "phone";
	static final String FIELD_FIRST_NAME = "firstname";
	static final String FIELD_LAST_NAME = "lastname";
	static final String FIELD_COMPANY = "company";
	static final String FIELD_ADDRESS = "address1";
	static final String FIELD_CITY = "city";
	static final String FIELD_STATE = "state";
	static final String FIELD_ZIP = "zip";
	static final String FIELD_COUNTRY = "country";

	static final String FIELD_PURCHASE_ORDER_NUMBER = "ponumber";
	static final String FIELD_ORDER_ID = "orderid";
	static final String FIELD_ORDER_DESCRIPTION = "orderdescription";

	static final String FIELD_TRANSACTION_ID = "transactionid";

	/**
	 * Translates request types into the type values NMI expects; get returns null for a type not
	 * listed, and that null is what goes into the type field.
	 */
	final static HashMap<GatewayRequest.TransactionType, String> s_transactionTypeMap = new HashMap<GatewayRequest.TransactionType, String>() {
		{
			put(GatewayRequest.TransactionType.AUTH_CAPTURE, "sale");
			put(GatewayRequest.TransactionType.AUTH_ONLY, "auth");
			put(GatewayRequest.TransactionType.PRIOR_AUTH_CAPTURE, "capture");
			put(GatewayRequest.TransactionType.CREDIT, "refund");
			put(GatewayRequest.TransactionType.VOID, "void");
		}
	};

	String _username;
	String _password;
	Currency _currency;

	/**
	 * Login and password must be non-empty and a currency must be set; Validate throws otherwise,
	 * so no gateway exists without them.
	 */
	public NMIGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		_username = Validate.notEmpty(settings.getLogin());
		_password = Validate.notEmpty(settings.getPassword());
		_currency = Validate.notNull(settings.getCurrency());
	}

	@Override
	public Currency getCurrency() {
		return _currency;
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest gatewayRequest) {
		FormData formData = new FormData();
		String type = s_transactionTypeMap.get(gatewayRequest.getTransactionType());
		formData.addPair(FIELD_TYPE, type);

		// A swiped card sends track 1 when present and otherwise track 2, never both; getTrackData
		// must not return null on this path.
		if (gatewayRequest.isSwiped()) {
			TrackData td = gatewayRequest.getTrackData();
			if (td.hasTrack1()) {
				formData.addPair(FIELD_TRACK_1, td.getRawTrack1());
			} else {
				formData.addPair(FIELD_TRACK_2, td.getRawTrack2());
			}
		} else {
			// keyed entry: send the card number and expiration
			formData.addPair(FIELD_CARD_NUMBER, gatewayRequest.getCardNumber());
			formData.addPair(FIELD_CARD_EXPIRATION, gatewayRequest.getCardExpiration());
		}
		// The card code is added for swiped and keyed cards alike.
		formData.addPair(FIELD_CARD_CODE, gatewayRequest.getCardCode());

		Money amount = gatewayRequest.getTotalAmount();
		formData.addPair(FIELD_TOTAL_AMOUNT, amount.formattedAmountBare());
		// The code comes from the amount itself, e.g. USD for a Money in USD, so it follows the
		// request rather than _currency.
		formData.addPair(FIELD_CURRENCY, amount.getCurrency().getCurrencyCode());

		// Tax is left out entirely when absent.
		if (gatewayRequest.getTaxAmount() != null) {
			formData.addPair(FIELD_TAX, gatewayRequest.getTaxAmount().formattedAmountBare());
		}

		String email = gatewayRequest.getEmail();
		if (gatewayRequest.getDoNotEmail()) {
			// No address is sent, so the gateway emails no receipt.
			email = null;
		}

		// Each customer and order value is passed as the getter returns it, null included.
		formData.addPair(FIELD_EMAIL, email);
		formData.addPair(FIELD_PHONE, gatewayRequest.getPhone());
		formData.addPair(FIELD_FIRST_NAME, gatewayRequest.getFirstName());
		formData.addPair(FIELD_LAST_NAME, gatewayRequest.getLastName());
		formData.addPair(FIELD_COMPANY, gatewayRequest.getCompany());
		formData.addPair(FIELD_ADDRESS, gatewayRequest.getAddress());
		formData.addPair(FIELD_CITY, gatewayRequest.getCity());
		formData.addPair(FIELD_STATE, gatewayRequest.getState());
		formData.addPair(FIELD_ZIP, gatewayRequest.getZip());
		formData.addPair(FIELD_COUNTRY, gatewayRequest.getCountry());

		formData.addPair(FIELD_ORDER_ID, gatewayRequest.getInvoiceNumber());
		formData.addPair(FIELD_ORDER_DESCRIPTION, gatewayRequest.getDescription());
		formData.addPair(FIELD_PURCHASE_ORDER_NUMBER, gatewayRequest.getPONumber());

		// The earlier transaction is named by its gateway id; a request with no referenced
		// transaction omits the field.
		ITransactionLogEntry refTransaction = gatewayRequest.getReferencedTransaction();
		if (refTransaction != null) {
			formData.addPair(FIELD_TRANSACTION_ID, refTransaction.getGatewayTransactionId());
		}

		// Credentials are added last, after every transaction field.
		formData.addPair(FIELD_USERNAME, _username);
		formData.addPair(FIELD_PASSWORD, _password);

		HttpPost request = new HttpPost(GATEWAY_URL);
		request.setEntity(formData.createEntity());
		return request;
	}

	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
		return new NMIResponse(responseData);
	}

	@Override
	protected boolean settingsMatches(Gateway o) {
		// The caller must pass an NMIGateway or the cast throws; gateways match when username,
		// password and currency are all equal.
		NMIGateway g = (NMIGateway) o;
		return ObjectUtils.equals(_username, g._username) && ObjectUtils.equals(_password, g._password)
				&& ObjectUtils.equals(_currency, g._currency);
	}

	@Override
	public boolean shouldTryVoidForFullRefund() {
		return true;
	}
}
