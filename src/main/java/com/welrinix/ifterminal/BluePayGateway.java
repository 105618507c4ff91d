/*
 * Builds form-encoded POST requests for the BluePay gateway from a GatewayRequest and hands reply
 * text to BluePayResponse. createHttpRequest fills a field map by transaction type and strips null
 * and empty entries. It then adds the account id and a tamper-proof seal computed from the fields
 * that remain. The account id and secret key from GatewaySettings are shared by request building,
 * sealing and settingsMatches.
 */
package com.welrinix.ifterminal;

import java.security.NoSuchAlgorithmException;
import java.util.Currency;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public final class BluePayGateway extends Gateway {

	/**
	 * When the account id equals this constant, MODE is set to TEST; the endpoint stays the same.
	 */
	static final String BLUEPAY_TEST_ACCOUNT = "YOUR_BLUEPAY_TEST_ACCOUNT_ID";

	static final class Endpoints {
		static final String Production = "https://secure.bluepay.com/interfaces/bp20post";
	}

	String _accountId;
	String _secretKey;

	/**
	 * Login and password must both be non-empty or Validate throws, so every instance holds both
	 * credentials.
	 */
	public BluePayGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		this._accountId = Validate.notEmpty(settings.getLogin());
		this._secretKey = Validate.notEmpty(settings.getPassword());
	}

	@Override
	public Currency getCurrency() {
		return GatewayMetadata.getMetadata(GATEWAY_TYPE_BLUEPAY).getDefaultCurrency();
	}

	@Override
	public HttpUriRequest createHttpRequest(final GatewayRequest req) {
		HashMap<String, String> transaction = new HashMap<String, String>();
		if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
			transaction.put("TRANS_TYPE", "SALE");
			transaction.put("COMPANY_NAME", req.getCompany());
			transaction.put("AMOUNT", req.getTotalAmount().formattedAmountBare());
			transaction.put("NAME1", req.getFirstName());
			transaction.put("NAME2", req.getLastName());
			transaction.put("ADDR1", req.getAddress());
			transaction.put("CITY", req.getCity());
			transaction.put("STATE", req.getState());
			transaction.put("ZIP", req.getZip());
			transaction.put("COUNTRY", req.getCountry());
			transaction.put("EMAIL", req.getEmail());
			transaction.put("PHONE", req.getPhone());
			transaction.put("MEMO", req.getDescription());
			transaction.put("INVOICE_ID", req.getInvoiceNumber());
			Money amount = req.getTipAmount();
			// Tip and tax are sent only when positive, so a zero tip adds no AMOUNT_TIP field.
			if (amount != null && amount.isPositive()) {
				transaction.put("AMOUNT_TIP", amount.formattedAmountBare());
			}
			amount = req.getTaxAmount();
			if (amount != null && amount.isPositive()) {
				transaction.put("AMOUNT_TAX", amount.formattedAmountBare());
			}
			TrackData trackData = req.getTrackData();
			// Keyed entry sends card number, expiry and CVV2, and an unencrypted swipe sends
			// expiry plus the track string; encrypted track data adds no card fields here.
			if (trackData == null) {
				transaction.put("PAYMENT_ACCOUNT", req.getCardNumber());
				transaction.put("CARD_EXPIRE", req.getCardExpiration());
				transaction.put("CARD_CVV2", req.getCardCode());
			}
			else if (!trackData.isEncrypted()) {
				transaction.put("CARD_EXPIRE", req.getCardExpiration());
				transaction.put("SWIPE", trackData.generateTrackDataString());
			}
		}
		else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
			transaction.put("TRANS_TYPE", "REFUND");
			transaction.put("AMOUNT", req.getTotalAmount().formattedAmountBare());
			// Refunds and voids name the earlier sale by its gateway transaction id, so a
			// referenced transaction must be present or this call throws.
			transaction.put("MASTER_ID", req.getReferencedTransaction().getGatewayTransactionId());
		}
		else if (req.getTransactionType() == GatewayRequest.TransactionType.VOID) {
			transaction.put("TRANS_TYPE", "VOID");
			transaction.put("MASTER_ID", req.getReferencedTransaction().getGatewayTransactionId());
		}
		else {
			throw new RuntimeException("Unsupported transaction type");
		}

		// Cleanup runs before ACCOUNT_ID and the seal are added, so the seal is computed over the
		// same field set that is posted.
		Utils.removeNullAndEmptyEntries(transaction);

		transaction.put("ACCOUNT_ID", this._accountId);
		// MODE and DUPLICATE_OVERRIDE are added after the seal, so neither is part of it.
		transaction.put("TAMPER_PROOF_SEAL", calculateTamperProofSeal(transaction));
		if (BLUEPAY_TEST_ACCOUNT.equals(this._accountId)) {
			transaction.put("MODE", "TEST");
		}
		else {
			transaction.put("MODE", "LIVE");
		}
		// This depends on the request's test flag rather than the account, so a live account can
		// also send it.
		if (req.isTestTransaction()) {
			transaction.put("DUPLICATE_OVERRIDE", "1");
		}
		// Test and live modes post to the same URL; only MODE tells them apart.
		HttpEntityEnclosingRequestBase request = new HttpPost(Endpoints.Production);
		request.addHeader("Content-Type","application/x-www-form-urlencoded");
		request.addHeader("Accept","application/x-www-form-urlencoded");
		FormData data = new FormData(transaction);
		request.setEntity(data.createEntity());
		return request;
	}

	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest,
			String responseData) {
		return new BluePayResponse(responseData);
	}

	@Override
	protected boolean settingsMatches(Gateway o) {
		BluePayGateway g = (BluePayGateway)o;
		return ObjectUtils.equals(this._accountId, g._accountId)
				&& ObjectUtils.equals(this._secretKey, g._secretKey);
	}

	@Override
	public boolean shouldTryVoidForFullRefund() {
		return true;
	}

	@Override
	public boolean isHttpError(int statusCode) {
		// A 400 status is not treated as an HTTP error, so its body still goes to BluePayResponse.
		return statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_BAD_REQUEST;
	}

	/**
	 * Joins the secret key, account id and up to five fields in fixed order, with absent fields
	 * adding nothing, then takes the MD5; for a void with MASTER_ID 123 the input is key + account
	 * + "VOID" + "123".
	 */
	private String calculateTamperProofSeal(HashMap<String, String> transaction) {
		String seal = "";
		try {
			String data = _secretKey +
						  _accountId +
						  (transaction.containsKey("TRANS_TYPE") ? transaction.get("TRANS_TYPE") : "") +
						  (transaction.containsKey("AMOUNT") ? transaction.get("AMOUNT") : "") +
						  (transaction.containsKey("NAME1") ? transaction.get("NAME1") : "") +
						  (transaction.containsKey("MASTER_ID") ? transaction.get("MASTER_ID") : "") +
						  (transaction.containsKey("PAYMENT_ACCOUNT") ? transaction.get("PAYMENT_ACCOUNT") : "");
			seal = Utils.computeMD5ForString(data);
		}
		catch (NoSuchAlgorithmException e) {
		}
		return seal;
	}

}
