/*
 * Builds a form-encoded Beanstream request from a GatewayRequest and parses the replies with
 * BeanstreamResponse. The constructor requires the settings' login, password and second password.
 * Purchases carry card and order details; credits and voids carry only the type, amount, tax and
 * referenced transaction id.
 */
package com.welrinix.ifterminal;

import java.util.Currency;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public final class BeanstreamGateway extends Gateway {

	String _merchantId;
	String _username;
	String _password;
	
	public BeanstreamGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		
		_merchantId = Validate.notEmpty(settings.getLogin());
	    _username = Validate.notEmpty(settings.getPassword());
		_password = Validate.notEmpty(settings.getPassword2());
	}

	@Override
	public Currency getCurrency() {
        GatewayMetadata meta = GatewayMetadata.getMetadata(GATEWAY_TYPE_BEANSTREAM);
        return meta.getDefaultCurrency();
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		
        HashMap<String, String> transaction = new HashMap<String, String>();
        transaction.put("requestType", "BACKEND");
    
        transaction.put("merchant_id", _merchantId);
        transaction.put("username", _username);
        transaction.put("password", _password);
		
		// Only purchase, credit and void are supported; any other type throws a RuntimeException.
		if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {			
			transaction.put("trnType", "P");
		    transaction.put("trnCardOwner", req.getFullName());
		    transaction.put("trnCardNumber", req.getCardNumber());
		    transaction.put("trnCardCvd", req.getCardCode());
		    transaction.put("trnExpMonth", req.getExpirationMonth());
		    transaction.put("trnExpYear", req.getExpirationYear());

		    transaction.put("trnComments", req.getDescription());
		    transaction.put("trnOrderNumber", req.getInvoiceNumber());
		    transaction.put("ordEmailAddress", req.getEmail());
		    transaction.put("ordName", req.getFullName());
		    transaction.put("ordPhoneNumber", req.getPhone());
		    transaction.put("ordAddress1", req.getAddress());
		    transaction.put("ordCity", req.getCity());
		    transaction.put("ordProvince", req.getState());
		    transaction.put("ordPostalCode", req.getZip());
		    transaction.put("ordCountry", req.getCountry());		
		} else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
		    transaction.put("trnType", "R");			
		} else if (req.getTransactionType() == GatewayRequest.TransactionType.VOID) {
		    transaction.put("trnType", "VP");
		} else {
			throw new RuntimeException("Unsupported transaction type");
		}
		
	    // The amount is sent for every supported type, and tax only when the request has one.
	    transaction.put("trnAmount", req.getTotalAmount().formattedAmountBare());

        if (req.getTaxAmount() != null) {
            transaction.put("ordTax1Price", req.getTaxAmount().formattedAmountBare());
        }

	    ITransactionLogEntry refTransaction = req.getReferencedTransaction();
	    if (refTransaction != null) {
	        // adjId names the earlier transaction that a credit or void acts on.
	        transaction.put("adjId", refTransaction.getGatewayTransactionId());
	    }
	    
	    HttpPost request = new HttpPost(Endpoints.Production);

        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("Accept", "application/x-www-form-urlencoded");

        // Null and empty values are removed before encoding, so optional fields the request lacks
        // are not posted.
        Utils.removeNullAndEmptyEntries(transaction);
        FormData data = new FormData(transaction);

	    request.setEntity(data.createEntity());

	    return request;
	}
	
	@Override
    public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
	    return new BeanstreamResponse(responseData);
	}

    @Override
    protected boolean settingsMatches(Gateway o) {
        // The cast assumes o is a BeanstreamGateway.
        BeanstreamGateway g = (BeanstreamGateway) o;
        return ObjectUtils.equals(_merchantId, g._merchantId)
            && ObjectUtils.equals(_username, g._username)
            && ObjectUtils.equals(_password, g._password);
    }

    @Override
    public boolean shouldTryVoidForFullRefund() {
        return true;
    }

    @Override
    public boolean isHttpError(int statusCode) {
        // Any status other than 200 counts as an HTTP error.
        return statusCode != HttpStatus.SC_OK;
    }

    static final class Endpoints {
        static final String Production = "https://www.beanstream.com/scripts/process_transaction.asp";
    }
}
