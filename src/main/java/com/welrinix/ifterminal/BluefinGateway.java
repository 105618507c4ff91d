/*
 * Builds form-encoded POST requests for the Bluefin QuickSwipe API and hands replies to
 * BluefinResponse. createHttpRequest fills a field map by transaction type. It then adds the
 * account id, the access key, the invoice number and the description, and strips null and empty
 * entries. The request is posted to the test or production host, chosen by account id.
 */
package com.welrinix.ifterminal;

import java.util.Currency;
import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public final class BluefinGateway extends Gateway {

	static final class Endpoints {

		static final String Production = "https://secure.quickswipe.com";
		static final String Testing = "https://cert.quickswipe.com";
	}

	/**
	 * Only this account id routes requests to the certification host; any other id goes to
	 * production.
	 */
	static final String BLUEFIN_TEST_ACCOUNT = "YOUR_BLUEFIN_TEST_ACCOUNT_ID";
	/**
	 * Appended to whichever host is chosen to form the full API URL.
	 */
	static final String BLUEFIN_API_ROOT = "/api/qsapi/3.6/";

	String _accountId;
	String _apiAccessKey;

	/**
	 * Login and password must both be non-empty or Validate throws.
	 */
	public BluefinGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		this._accountId = Validate.notEmpty(settings.getLogin());
		this._apiAccessKey = Validate.notEmpty(settings.getPassword());
	}

	@Override
	public Currency getCurrency() {
		return GatewayMetadata.getMetadata(GATEWAY_TYPE_BLUEFIN).getDefaultCurrency();
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		String transactionType;
		HashMap<String, String> transaction = new HashMap<String, String>();
		if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
			transactionType = "SALE";
			transaction.put("transaction_type", transactionType);
			transaction.put("tender_type", "CARD");
			transaction.put("transaction_amount", req.getTotalAmount().formattedAmountBare());
			transaction.put("first_name", req.getFirstName());
			transaction.put("last_name", req.getLastName());
			transaction.put("street_address1", req.getAddress());
			transaction.put("city", req.getCity());
			transaction.put("state", req.getState());
			transaction.put("zip", req.getZip());
			transaction.put("country", req.getCountry());

			TrackData trackData = req.getTrackData();
			// Card number, expiry and code are sent for keyed entry and for unencrypted swipes;
			// only an encrypted swipe leaves them out.
			if (trackData == null || !trackData.isEncrypted()) {
				transaction.put("card_number", req.getCardNumber());
				transaction.put("card_expiration", req.getCardExpiration());
				transaction.put("card_verification", req.getCardCode());
			}

			if (trackData != null) {
				// Encrypted bytes are hex-encoded in lowercase after the fixed prefix, so raw
				// bytes 0x1A 0x2B become "Shuttle:MagSwipe:1a2b" in card_track1.
				if (trackData.isEncrypted()) {
					transaction.put("card_track1",
							"Shuttle:MagSwipe:" +
							new String(Hex.encodeHex(trackData.getRawTrackData())));
				}
				else {
					if (trackData.hasTrack1()) {
						transaction.put("card_track1", trackData.getRawTrack1());
					}
					if (trackData.hasTrack2()) {
						transaction.put("card_track2", trackData.getRawTrack2());
					}
				}
			}

		}
		else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT
				|| req.getTransactionType() == GatewayRequest.TransactionType.VOID) {
			// CREDIT and VOID are both sent as REFUND, carrying the total amount and the original
			// transaction's gateway id as token_id.
			transactionType = "REFUND";
			transaction.put("transaction_type", transactionType);
			transaction.put("transaction_amount", req.getTotalAmount().formattedAmountBare());
			transaction.put("token_id", req.getReferencedTransaction().getGatewayTransactionId());
		}
		else {
			throw new RuntimeException("Unsupported transaction type");
		}

		// Credentials, invoice number and description are added for every transaction type, after
		// the type-specific fields.
		transaction.put("account_id", this._accountId);
		transaction.put("api_accesskey", this._apiAccessKey);

		transaction.put("custom_id", req.getInvoiceNumber());
		transaction.put("transaction_description", req.getDescription());

		String endPoint = (BLUEFIN_TEST_ACCOUNT.equals(this._accountId)) ? Endpoints.Testing : Endpoints.Production;
		HttpEntityEnclosingRequestBase request = new HttpPost(endPoint + BLUEFIN_API_ROOT);
		request.addHeader("Content-Type","application/x-www-form-urlencoded");
		request.addHeader("Accept","application/x-www-form-urlencoded");
		// Runs after every field is in place, so it also covers the shared fields just added.
		Utils.removeNullAndEmptyEntries(transaction);
		FormData data = new FormData(transaction);
		request.setEntity(data.createEntity());
		return request;
	}

	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest,
			String responseData) {
		return new BluefinResponse(responseData);
	}

	@Override
	protected boolean settingsMatches(Gateway o) {
		// The argument must be a BluefinGateway or the cast throws ClassCastException.
		BluefinGateway g = (BluefinGateway)o;
		return ObjectUtils.equals(this._accountId, g._accountId)
				&& ObjectUtils.equals(this._apiAccessKey, g._apiAccessKey);
	}
	@Override
	public boolean shouldTryVoidForFullRefund() {
		return true;
	}

	@Override
	public boolean isHttpError(int statusCode) {
		// Only 200 counts as success at the HTTP level; any other status is an HTTP error.
		return statusCode != HttpStatus.SC_OK;
	}
	
}
