/*
 * Builds the SOAP request for a MerchantWare credit transaction and hands the reply text to
 * MerchantWareResponse. createHttpRequest turns a sale, refund or void into an ordered map of
 * fields and adds the three merchant credentials from the settings. It then serializes the map
 * under an element named for the action. endpointForRequest and namespaceForRequest apply the same
 * test, so a sale with encrypted track data goes to the encrypted service in both URL and
 * namespace, while every other request uses the plain one. Staging or production is picked only by
 * whether the merchant name equals TEST_MERCHANT_NAME.
 */
package com.welrinix.ifterminal;

import java.io.UnsupportedEncodingException;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class MerchantWareGateway extends Gateway {
	static final String MERCHANT_WARE_NAMESPACE = "http://schemas.merchantwarehouse.com/merchantware/40/Credit/";
	static final String MERCHANT_WARE_ENCRYPTED_NAMESPACE = "http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/";
	/**
	 * A merchant name equal to this value sends every request to the staging endpoints instead of
	 * production.
	 */
	static final String TEST_MERCHANT_NAME = "BelmeNia Test Account";

	static final String SALE_KEYED_ELEMENT_NAME = "Level2SaleKeyed";
	static final String SALE_ELEMENT_NAME = "Level2Sale";
	static final String REFUND_ELEMENT_NAME = "Refund";
	static final String VOID_ELEMENT_NAME = "Void";

	static final class Endpoints {
		static final String Testing = "https://staging.merchantware.net/Merchantware/ws/RetailTransaction/v4/Credit.asmx";
		static final String Production = "https://ps1.merchantware.net/Merchantware/ws/RetailTransaction/v4/Credit.asmx";

		static final String TestingEncrypted = "https://staging.merchantware.net/Merchantware/ws/RetailTransaction/v4/CreditIDTechEnhanced.asmx";
		static final String ProductionEncrypted = "https://ps1.merchantware.net/Merchantware/ws/RetailTransaction/v4/CreditIDTechEnhanced.asmx";
	}

	String _merchantName;
	String _siteId;
	String _key;

	/**
	 * Login becomes the merchant name, password the site id and the second password the key.
	 * Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for an
	 * empty string, so a gateway is never built without all three.
	 */
	public MerchantWareGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		_merchantName = Validate.notEmpty(settings.getLogin());
		_siteId = Validate.notEmpty(settings.getPassword());
		_key = Validate.notEmpty(settings.getPassword2());
	}

	public Currency getCurrency() {
		// The currency comes from the shared metadata for this gateway type, not from the
		// settings, so every instance reports the same one.
		return GatewayMetadata.getMetadata(GATEWAY_TYPE_MERCHANTWARE).getDefaultCurrency();
	}

	private String endpointForRequest(GatewayRequest request) {
		boolean testing = TEST_MERCHANT_NAME.equals(_merchantName);
		boolean encrypted = request.hasEncryptedTrackData();
		// Only AUTH_CAPTURE with encrypted track data uses the encrypted service; a refund or void
		// goes to the plain service even when the request carries encrypted track data.
		return encrypted && request.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE ? (testing ? Endpoints.TestingEncrypted
				: Endpoints.ProductionEncrypted)
				: (testing ? Endpoints.Testing : Endpoints.Production);
	}

	private String namespaceForRequest(GatewayRequest request) {
		boolean encrypted = request.hasEncryptedTrackData();
		return encrypted && request.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE ? MERCHANT_WARE_ENCRYPTED_NAMESPACE
				: MERCHANT_WARE_NAMESPACE;
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		// The LinkedHashMap keeps fields in the order they are put, so any iteration over them
		// follows the order written below.
		HashMap<String, String> data = new LinkedHashMap<String, String>();

		String action;
		if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
			data.put("amount", req.getTotalAmount().formattedAmountBare());
			// A missing tax amount is sent as 0.00 rather than left out.
			data.put("taxAmount", req.getTaxAmount() == null ? "0.00" : req.getTaxAmount().formattedAmountBare());
			data.put("invoiceNumber", req.getInvoiceNumber());
			TrackData trackData = req.getTrackData();
			// No track data means a keyed sale, so card number, expiration, code, cardholder name
			// and AVS street and zip are sent instead of tracks.
			if (trackData == null) {
				action = SALE_KEYED_ELEMENT_NAME;
				data.put("cardNumber", req.getCardNumber());
				data.put("expirationDate", req.getCardExpiration());
				data.put("cardSecurityCode", req.getCardCode());
				data.put("cardholder", req.getFullName());
				data.put("avsStreetAddress", req.getAddress());
				data.put("avsStreetZipCode", req.getZip());
			} else {
				action = SALE_ELEMENT_NAME;
				if (trackData.isEncrypted()) {
					data.put("encryptedTrack1", trackData.getEncryptedTrack1());
					data.put("encryptedTrack2", trackData.getEncryptedTrack2());
					// The track 3 field is always present but empty.
					data.put("encryptedTrack3", "");
					data.put("ksn", trackData.getEncryptionKSN());
				} else {
					data.put("trackData", trackData.generateTrackDataString());
				}
			}
		} else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
			action = REFUND_ELEMENT_NAME;
			// Refund and void name the original sale by its gateway transaction id, so
			// getReferencedTransaction must not return null for these types.
			data.put("token", req.getReferencedTransaction().getGatewayTransactionId());
			data.put("invoiceNumber", req.getInvoiceNumber());
			data.put("overrideAmount", req.getTotalAmount().formattedAmountBare());
		} else if (req.getTransactionType() == GatewayRequest.TransactionType.VOID) {
			action = VOID_ELEMENT_NAME;
			data.put("token", req.getReferencedTransaction().getGatewayTransactionId());
		} else {
			// AUTH_ONLY, PRIOR_AUTH_CAPTURE and any other type have no action here and end the
			// call with this exception.
			throw new RuntimeException("Unsupported transaction type");
		}
		// Credentials are added after the transaction fields for every action.
		data.put("merchantName", _merchantName);
		data.put("merchantSiteId", _siteId);
		data.put("merchantKey", _key);

		if (req.isTestTransaction()) {
			// Only test transactions carry forceDuplicate, set to true; all others omit the field.
			data.put("forceDuplicate", "true");
		}

		String ns = namespaceForRequest(req);
		HttpPost request = new HttpPost(endpointForRequest(req));
		request.addHeader("Content-Type", "text/xml; charset=utf-8");
		request.addHeader("Accept", "text/xml");
		// The header joins the same ns and action the serializer below uses, e.g. the plain
		// namespace followed by Refund, so header and body agree.
		request.addHeader("SOAPAction", ns + action);
		try {
			SimpleXmlSerializer serializer = new SimpleXmlSerializer(action, ns);
			request.setEntity(new StringEntity(serializer.serialize(data, true), "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 is a charset every Java runtime must support, so this only satisfies the
			// checked exception.
			throw new RuntimeException(ex);
		}
		return request;
	}

	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
		return new MerchantWareResponse(responseData);
	}

	@Override
	protected boolean settingsMatches(Gateway o) {
		// The caller must pass a MerchantWareGateway or the cast throws ClassCastException; two
		// gateways match when all three credentials are equal.
		MerchantWareGateway g = (MerchantWareGateway) o;
		return ObjectUtils.equals(_merchantName, g._merchantName) && ObjectUtils.equals(_siteId, g._siteId)
				&& ObjectUtils.equals(_key, g._key);
	}

	@Override
	public boolean shouldTryVoidForFullRefund() {
		return true;
	}

	/**
	 * Any code other than 200, even another 2xx such as 204, counts as an HTTP error.
	 */
	@Override
	public boolean isHttpError(int statusCode) {
		// pretty much any 200 here is fine, there is a fault message in the
		// string that we'll parse out later but anything other than 200 is bad
		return statusCode != HttpStatus.SC_OK;
	}
}
