/*
 * Turns a GatewayRequest into an XML POST for the TransExpress merchant web service.
 * createHttpRequest builds nested LinkedHashMaps holding the merchant credentials from the
 * settings and a body for a sale, credit or void. It serializes them with SimpleXmlSerializer and
 * posts to the test or production endpoint chosen by the gateway id. Replies become
 * TransExpressResponse objects, and isHttpError lets status 500 through alongside 200.
 */
package com.welrinix.ifterminal;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class TransExpressGateway extends Gateway
{
	public TransExpressGateway(GatewaySettings settings)
	{
		// Login and password are required; Validate.notNull rejects a null value and fails
		// construction.
		Validate.notNull(settings);
		_gatewayId = Validate.notNull(settings.getLogin());
		_regKey = Validate.notNull(settings.getPassword());
	}
	
	@Override
	public Currency getCurrency()
	{
		return GatewayMetadata.getMetadata(GATEWAY_TYPE_TRANSXP).getDefaultCurrency();
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req)
	{
		// LinkedHashMap keeps insertion order, so the serializer receives the entries in the order
		// they are put here.
		LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
		LinkedHashMap<String, String> merchant = new LinkedHashMap<String, String>() {{
			put("id", _gatewayId);
			put("regKey", _regKey);
			put("inType", InputTypeMerchantWebService);
		}};
		data.put("merc", merchant);
		
		// Cents are zero-padded to twelve digits, e.g. 1234 cents gives "000000001234".
		String requestAmount = String.format(Utils.rootLocale(), "%012d", req.getTotalAmount().getAmountInCents());
		switch (req.getTransactionType()) {
		case AUTH_CAPTURE:
			data.put(Keys.TransactionCode, TransactionCode.AuthSettle);
			LinkedHashMap<String, String> card;
			// A swipe sends a single track instead of keyed card fields, preferring stripped track
			// 1 and falling back to track 2.
			if (req.isSwiped()) {
				card = new LinkedHashMap<String, String>();
				TrackData trackData = req.getTrackData();
				if (trackData.hasTrack1()) {
					card.put("trk1", trackData.getTrack1Stripped());										
				} else {
					card.put("trk2", trackData.getTrack2Stripped());					
				}
			} else {
				// Keyed expiration is year followed by month, e.g. year "25" and month "12" give
				// "2512".
				final String expirationDate = String.format(Utils.rootLocale(), "%s%s", req.getExpirationYear(), req.getExpirationMonth());
				card = new LinkedHashMap<String, String>() {{
					put("pan", req.getCardNumber());
					put("sec", req.getCardCode());
					put("xprDt", expirationDate);
				}};
			}
			data.put("card", card);
			final LinkedHashMap<String, String> phone;
			if (StringUtils.isEmpty(req.getPhone())) {
				phone = null;
			} else {
				phone = new LinkedHashMap<String, String>() {{
					put("type", PhoneType.Other);
					put("nr", req.getPhone());
				}};
			}
			LinkedHashMap<String, Object> contact = new LinkedHashMap<String, Object>() {{
				put("fullName", req.getFullName());
				put("phone", phone);
				put("addrLn1", req.getAddress());
				put("city", req.getCity());
				put("state", req.getState());
				put("zipCode", req.getZip());
				put("email", req.getEmail());
			}};
			data.put("contact", contact);			
			data.put(Keys.RequestAmount, requestAmount);
			data.put("indCode", req.isSwiped() ? IndustryCode.Retail : IndustryCode.MOTO);
			LinkedHashMap<String, String> purchaseCard = new LinkedHashMap<String, String>() {{
					put("mercOrdNr", req.getPONumber());
			}};
			LinkedHashMap<String, Object> authRequest = new LinkedHashMap<String, Object>() {{
					put("purcCard", purchaseCard);
					put("ordNr", req.getInvoiceNumber());
			}};
			data.put("authReq", authRequest);
			String poNumber = req.getPONumber();
			// A tax block is added only with a PO number. A positive tax amount marks it taxable
			// and sends the amount as twelve-digit cents. Failing that, a positive rate marks it
			// non-taxable, and with neither it stays tax exempt.
			if (poNumber != null && poNumber.length() > 0) {
				final BigDecimal taxRate = req.getTaxRate();
				final Money salesTax = req.getTaxAmount();
				String taxIndicator = TaxIndicator.TaxExempt;
				String taxAmount = null;
				if (salesTax != null && salesTax.isPositive()) {
					taxIndicator = TaxIndicator.Taxable;
					taxAmount = String.format(Utils.rootLocale(), "%012d", salesTax.getAmountInCents());
				} else if (taxRate != null && taxRate.compareTo(BigDecimal.ZERO) > 0) 
				{
					taxIndicator = TaxIndicator.NonTaxable;
				}
				// Effectively final copies are needed because the anonymous map initializer below
				// can only read final or effectively final locals.
				final String taxIndicatorFinal = taxIndicator;
				final String taxAmountFinal = taxAmount;
				LinkedHashMap<String, String> tax = new LinkedHashMap<String, String>() {{
					put("idcr", taxIndicatorFinal);
					put("amt", taxAmountFinal);
				}};
				data.put("tax", tax);
				
			}
			break;
		case CREDIT:
			// 4 = Credit / return
			data.put(Keys.TransactionCode, TransactionCode.Credit);
			data.put(Keys.RequestAmount, requestAmount);
			// Credits and voids point to the earlier transaction by its gateway transaction id;
			// only the credit also sends an amount.
			LinkedHashMap<String, String> originalTransactionData = new LinkedHashMap<String, String>() {{
				put("tranNr", req.getReferencedTransaction().getGatewayTransactionId());
			}};
			data.put("origTranData",originalTransactionData);
			break;
		case VOID:
			// 6 = Void
			data.put(Keys.TransactionCode, TransactionCode.Void);
			LinkedHashMap<String, String> origTranData = new LinkedHashMap<String, String>() {{
				put("tranNr", req.getReferencedTransaction().getGatewayTransactionId());
			}};
			data.put("origTranData", origTranData);
			break;
		// Any other transaction type fails before a request is built.
		default:
			throw new RuntimeException("Unsupported transaction type");
		}
		Utils.removeNullAndEmptyEntries(data);
		String url;
		// Only the gateway id decides the endpoint: the fixed test id goes to the testing URL,
		// every other id to production.
		if (_gatewayId.equals(TestGatewayId)) {
			url = Endpoints.Testing;
		} else {
			url = Endpoints.Production;
		}
		SimpleXmlSerializer serializer = new SimpleXmlSerializer(RootName, Namespace);
		String xmlData = serializer.serialize(data, true);
		HttpPost request = new HttpPost(url);
		request.addHeader("Content-Type", "text/xml; charset=utf-8");
		final StringEntity entity;
		try {
			// The body is encoded as UTF-8, matching the charset in the Content-Type header.
			entity = new StringEntity(xmlData, "UTF-8");
			request.setEntity(entity);
			return request;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData)
	{
		return new TransExpressResponse(responseData);
	}
	
	@Override
	public boolean isHttpError(int statusCode)
	{
		// Both 200 and 500 count as non-errors; every other status is an HTTP error.
		return HttpStatus.SC_OK != statusCode && HttpStatus.SC_INTERNAL_SERVER_ERROR != statusCode;
	}

	@Override
	protected boolean settingsMatches(Gateway o)
	{
		// The cast assumes the other gateway is a TransExpressGateway; two gateways match when
		// both the id and _regKey are equal, with two nulls counting as equal.
		TransExpressGateway g = (TransExpressGateway)o;
		return 	ObjectUtils.equals(_gatewayId, g._gatewayId) &&
				ObjectUtils.equals(_regKey, g._regKey);
	}

	@Override
	public boolean shouldTryVoidForFullRefund()
	{
		return true;
	}
	
	static final class Endpoints
	{
		static final String Testing = "https://ws.cert.transactionexpress.com/portal/merchantframework/MerchantWebServices-v1";
		static final String Production = "https://ws.transactionexpress.com/portal/merchantframework/MerchantWebServices-v1";
	}
	
	static final class IndustryCode
	{
		static final String MOTO = "0";
		static final String Retail = "1";
	}
	
	static final class Keys
	{
		static final String TransactionCode = "tranCode";
		static final String RequestAmount = "reqAmt";
	}
	
	static final class PhoneType
	{
		static final String Home = "0";
		static final String Other = "4";
		static final String Work = "3";
	}
	
	static final class TaxIndicator
	{
		static final String Taxable = "1";
		static final String TaxExempt = "2";
		static final String NonTaxable = "0";
	}
	
	static final class TransactionCode
	{
		static final String AuthSettle = "1";
		static final String Credit = "4";
		static final String Void = "6"; 
	}
	
	static final String TestGatewayId = "7777777763";
	static final String Namespace = "http://postilion/realtime/merchantframework/xsd/v1/";
	static final String RootName = "SendTranRequest";
	static final String InputTypeMerchantWebService = "1";
	
	String _gatewayId;
	String _regKey;
}
