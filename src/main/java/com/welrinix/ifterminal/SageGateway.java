/*
 * Builds HTTP requests for a SOAP card-processing service and turns its replies into SageResponse
 * objects. createHttpRequest maps a sale, credit or void to one of four SOAP action names. It
 * collects that action's fields plus the merchant ID, key and application ID in an ordered map,
 * and posts them as an XML body to the fixed production endpoint with a matching SOAPAction
 * header. Every request reuses the credentials read in the constructor, and settingsMatches
 * compares them.
 */
package com.welrinix.ifterminal;

import java.io.UnsupportedEncodingException;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class SageGateway extends Gateway {
	static final String SAGE_NAMESPACE = "https://www.sagepayments.net/web_services/vterm_extensions/TRANSACTION_PROCESSING";
	String _merchantId;
	String _merchantKey;

	String _applicationId;

	public SageGateway(GatewaySettings settings) {
		// Validate.notEmpty throws on a null or empty login or password, so a gateway object never
		// exists without both credentials.
		Validate.notNull(settings);
		_merchantId = Validate.notEmpty(settings.getLogin());
		_merchantKey = Validate.notEmpty(settings.getPassword());
		_applicationId = Utils.getString(R.string.sage_application_id);
	}

	final static class Endpoints {
		final static String Production = "https://gateway.sagepayments.net/web_services/vterm_extensions/transaction_processing.asmx";
	}

	@Override
	public Currency getCurrency() {
		return GatewayMetadata.getMetadata(GATEWAY_TYPE_SAGE).getDefaultCurrency();
	}

	public static final String SWIPED_SALE_ACTION = "BANKCARD_RETAIL_SWIPED_SALE";
	public static final String KEYED_SALE_ACTION = "BANKCARD_RETAIL_KEYED_SALE_WITH_AVS";
	public static final String CREDIT_ACTION = "BANKCARD_CREDIT";
	public static final String VOID_ACTION = "BANKCARD_VOID";

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		// A LinkedHashMap keeps insertion order, so the serializer iterates the fields in the
		// order they are put below.
		HashMap<String, String> data = new LinkedHashMap<String, String>();
		String action;
		if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
			TrackData trackData = req.getTrackData();
			data.put("T_AMT", req.getTotalAmount().formattedAmountBare());
			// A sale sends either swiped track data or keyed card details, never both; whether
			// track data is present decides which action is used.
			if (trackData != null) {
				action = SWIPED_SALE_ACTION;
				data.put("T_TRACKDATA", trackData.generateTrackDataString());
			} else {
				action = KEYED_SALE_ACTION;
			    data.put("C_CARDNUMBER", req.getCardNumber());
                data.put("C_EXP", req.getCardExpiration());
                data.put("C_ADDRESS", req.getAddress());
				data.put("C_ZIP", req.getZip());
			}
		} else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
			action = CREDIT_ACTION;
			data.put("T_AMT", req.getTotalAmount().formattedAmountBare());
			data.put("T_REFERENCE", req.getReferencedTransaction().getGatewayTransactionId());
		} else if (req.getTransactionType() == GatewayRequest.TransactionType.VOID) {
			action = VOID_ACTION;
			data.put("T_REFERENCE", req.getReferencedTransaction().getGatewayTransactionId());
		} else {
			// Any other transaction type is rejected before an HTTP request is built.
			throw new RuntimeException("Unsupported transaction type");
		}

		// The credentials are added after the action fields, so they come last in the serialized
		// body.
		data.put("M_ID", _merchantId);
		data.put("M_KEY", _merchantKey);
		data.put("T_APPLICATION_ID", _applicationId);
		
		HttpEntityEnclosingRequestBase request = new HttpPost(Endpoints.Production); 
		request.addHeader("Content-Type", "text/xml; charset=utf-8");
		request.addHeader("Accept", "text/xml");
		// The header joins namespace and action with a slash, for example the namespace followed
		// by /BANKCARD_VOID for a void.
		request.addHeader("SOAPAction", String.format("%s/%s", SAGE_NAMESPACE, action));
		
		try {
			SimpleXmlSerializer serializer = new SimpleXmlSerializer(action, SAGE_NAMESPACE);
			String dataXml = serializer.serialize(data, true);
			request.setEntity(new StringEntity(dataXml, "UTF-8"));
		}
		catch (UnsupportedEncodingException ex) {
		    throw new RuntimeException(ex);
		}
		return request;
	}


	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
		// The request is not consulted; the response body alone shows which action it answers.
		return new SageResponse(responseData);
	}


	@Override
	protected boolean settingsMatches(Gateway other) {
		SageGateway g = (SageGateway)other;
		// Only the merchant ID and key are compared, not the application ID.
		return ObjectUtils.equals(_merchantId, g._merchantId) 
				&& ObjectUtils.equals(_merchantKey, g._merchantKey);
	}


	@Override
	public boolean shouldTryVoidForFullRefund() {
		return true;
	}


	@Override
	public boolean isHttpError(int statusCode) {
		// A 500 status is not treated as an HTTP error because SOAP faults are sent with it, and
		// SageResponse reads such a fault from the body.
		return (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR);
	}

	
}
