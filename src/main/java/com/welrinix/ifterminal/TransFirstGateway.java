/*
 * Turns a GatewayRequest into a form-encoded HTTP POST for the card gateway and wraps the
 * gateway's XML reply in TransFirstResponse. createHttpRequest always sends the merchant ID and
 * registration key taken from the settings. It then adds per-type fields: card, address and tax
 * data for a sale, or the referenced transaction ID for a void or credit. The endpoint depends on
 * whether the merchant ID equals the test merchant ID, and the operation name appended to it comes
 * from s_verbForTransactionType. Sale, credit and void are the only supported types; any other
 * type throws.
 */
package com.welrinix.ifterminal;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

import com.welrinix.ifterminal.GatewayRequest.TransactionType;

public final class TransFirstGateway extends Gateway {
	
	/**
	 * Both base URLs end in a slash, so the operation name is appended directly.
	 */
	static final class Endpoints {
		static final String Production = "https://webservices.primerchants.com/creditcard.asmx/";
		static final String Testing = "https://ws.cert.transfirst.com/creditcard.asmx/";		
	}	
	
    static final class Fields {
    	static final String Amount = "Amount";
    	static final String PONumber = "PONumber";
    	static final String RefId = "RefID";
    	static final String TaxAmount = "SaleTaxAmount";
    	static final String TaxIndicator = "TaxIndicator";
    	static final String TransId = "TransID";
    }	
    
    /**
     * Values sent in the TaxIndicator field of a sale that carries a PO number.
     */
    static final class TaxIndicator {
    	static final String NonTaxable = "0";
    	static final String Taxable = "1";
    	static final String TaxExempt = "2";    	
    }
        
	/**
	 * Operation names appended to the endpoint; they cover exactly the three types that
	 * createHttpRequest accepts.
	 */
	static final HashMap<TransactionType, String> s_verbForTransactionType = new HashMap<TransactionType, String>() {{
		put(TransactionType.AUTH_CAPTURE, "CCSale");
		put(TransactionType.CREDIT, "CreditCardCredit");
		put(TransactionType.VOID, "VoidCreditCardSale");
	}};

	public TransFirstGateway(GatewaySettings settings) {		
		// Validate.notNull throws for missing settings, login or password, so this constructor
		// never leaves either credential null.
		Validate.notNull(settings);
		_merchantId = Validate.notNull(settings.getLogin());
		_regKey = Validate.notNull(settings.getPassword());
	}
		
	@Override
	public Currency getCurrency() {
		return GatewayMetadata.getMetadata(GATEWAY_TYPE_TRANSFIRST).getDefaultCurrency();
	}	

	public HttpUriRequest createHttpRequest(GatewayRequest gatewayRequest) {
		
		// Request getters below may return null and are passed straight to addPair, so the null
		// handling configured on this form applies to them.
		FormData form = new FormData();
		form.setSendEmptyStringForNull(true);
		form.setUsePercent20(true);
		form.addPair("MerchantID", _merchantId);
		form.addPair("RegKey", _regKey);
		
		// A sale sends a fixed list of fields, many of them as empty strings.
		if(gatewayRequest.getTransactionType() == TransactionType.AUTH_CAPTURE) {			
			form.addPair("MerchZIP", "");
			form.addPair("MerchCustPNum", "");
			form.addPair("MCC", "");
			form.addPair("InstallmentNum", "");
			form.addPair("PaymentDesc", "");
			form.addPair("InstallmentOf", "");
			form.addPair("POSInd", "");
			form.addPair("POSConditionCode", "");
			form.addPair("EComInd", "");
			form.addPair("AuthCharInd", "");
			form.addPair("CardCertData", "");
			form.addPair("CAVVData", "");
			form.addPair("UserID", "");
			form.addPair(TransFirstGateway.Fields.Amount, gatewayRequest.getTotalAmount().formattedAmountBare());
			form.addPair(TransFirstGateway.Fields.RefId, gatewayRequest.getInvoiceNumberAndOrCustomerId());
			form.addPair("Address", gatewayRequest.getAddress());
			form.addPair("CVV2", gatewayRequest.getCardCode());
			form.addPair("CardHolderName", gatewayRequest.getFullName());
			form.addPair("CardNumber", gatewayRequest.getCardNumber());
			form.addPair("Expiration", gatewayRequest.getCardExpiration());
			form.addPair("ZipCode", gatewayRequest.getZip());
			String poNumber = gatewayRequest.getPONumber();
			// With a PO number, TaxIndicator is "1" if the sales tax is positive, else "0" if the
			// tax rate is positive, else "2". For example, tax 0.00 with rate 0.08 gives "0".
			// Without a PO number, PONumber and TaxIndicator are sent empty and the tax amount as
			// "0.00".
			if(poNumber != null && poNumber.length() > 0) {
				form.addPair(TransFirstGateway.Fields.PONumber, gatewayRequest.getPONumber());
				
				BigDecimal taxRate = gatewayRequest.getTaxRate();
				Money salesTax = gatewayRequest.getTaxAmount();				
				String taxIndicator = TaxIndicator.TaxExempt;				
				if(salesTax != null && salesTax.isPositive()) {
					taxIndicator = TaxIndicator.Taxable;
				} else if(taxRate != null && taxRate.compareTo(BigDecimal.ZERO) > 0) {
					taxIndicator = TaxIndicator.NonTaxable; 
				}
				form.addPair(TransFirstGateway.Fields.TaxIndicator, taxIndicator);
				// A null tax amount is sent as "0.00" rather than through the form's null
				// handling.
				form.addPair(TransFirstGateway.Fields.TaxAmount, salesTax == null ? "0.00" : salesTax.formattedAmountBare());
			} else {
				form.addPair(TransFirstGateway.Fields.PONumber, "");
				form.addPair(TransFirstGateway.Fields.TaxAmount, "0.00");
				form.addPair(TransFirstGateway.Fields.TaxIndicator, "");
			}			
		
			// Sent as an empty string when the request has no track data.
			String trackData = "";
			if(gatewayRequest.getTrackData() != null) {
				trackData = gatewayRequest.getTrackData().getRawTrackDataString();
			}
			form.addPair("TrackData", trackData);
			
		} else if(gatewayRequest.getTransactionType() == TransactionType.VOID || gatewayRequest.getTransactionType() == TransactionType.CREDIT) {
			// Void and credit refer to the original transaction by its gateway ID, so
			// getReferencedTransaction must be non-null here. A credit also sends the amount and
			// an empty RefID, while a void sends only the ID and the credentials.
			form.addPair(TransFirstGateway.Fields.TransId, gatewayRequest.getReferencedTransaction().getGatewayTransactionId());
			if(gatewayRequest.getTransactionType() == TransactionType.CREDIT) {
				form.addPair(TransFirstGateway.Fields.Amount, gatewayRequest.getTotalAmount().formattedAmountBare());
				form.addPair(TransFirstGateway.Fields.RefId, "");
			}
		} else {
			throw new RuntimeException("Unsupported transaction type");
		}

		// Only the exact test merchant ID routes to the testing endpoint; for example, "34702" on
		// a sale gives the testing base URL followed by "CCSale".
		String baseUrl = _merchantId.equals(TEST_MERCHANT_ID) ? Endpoints.Testing : Endpoints.Production;
		String verb = s_verbForTransactionType.get(gatewayRequest.getTransactionType());
		String url = baseUrl + verb;

		HttpPost request = new HttpPost(url);
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setEntity(form.createEntity());
        
        return request;
	}
	
	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
		return new TransFirstResponse(responseData);
	}
	
	@Override
	protected boolean settingsMatches(Gateway o) {
		// The argument must be a TransFirstGateway, or this cast throws ClassCastException.
		TransFirstGateway other = (TransFirstGateway) o;
		// ObjectUtils.equals treats two nulls as equal, though the constructor keeps both values
		// non-null.
		return ObjectUtils.equals(_merchantId, other._merchantId) && ObjectUtils.equals(_regKey, other._regKey);
	}
	
	@Override	
	public boolean shouldTryVoidForFullRefund() {
		return true;
	}
	
	@Override	
	public String testAccountErrorForResponse(GatewayResponse response) {
		// The match is exact, including case, against the raw Message text of the reply.
		String errorMessage = response.getErrorMessage();
		// "Refer to card Issuer" is not treated as an error for the test account
		if("Refer to card Issuer".equals(errorMessage)) {
			return null;
		} else {
			return errorMessage;
		}
	}		
	
	/**
	 * The one merchant ID that selects the testing endpoint.
	 */
	static final String TEST_MERCHANT_ID = "34702";
	
	String _merchantId, _regKey;
}
