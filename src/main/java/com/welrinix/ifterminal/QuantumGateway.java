/*
 * Builds XML POST requests for the Quantum gateway and hands reply text to QuantumResponse. Each
 * request is a nested map, an Authentication block with login and key followed by a Request block,
 * serialized under the QGWRequest root. AUTH_CAPTURE, CREDIT (sent as RETURN) and VOID are
 * supported, and any other type throws. Every request goes to one production endpoint, and only
 * HTTP 200 counts as success.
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

public final class QuantumGateway extends Gateway {

	static final class Endpoints {
		static final String Production = "https://secure.quantumgateway.com/cgi/xml_requester.php";
	}
	
	static final String REQUEST_ELEMENT_NAME = "QGWRequest";
	
	String _login;
	String _restrictKey;
	Currency _currency;

	public QuantumGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		this._login = Validate.notEmpty(settings.getLogin());
		this._restrictKey = Validate.notEmpty(settings.getPassword());
		this._currency = Validate.notNull(settings.getCurrency());
	}

	@Override
	public Currency getCurrency() {
		return _currency;
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		// LinkedHashMap keeps the put order for whatever iterates these maps, such as the
		// serializer, so Authentication comes before Request.
		HashMap<String, Object> transaction = new LinkedHashMap<String, Object>();
		HashMap<String, Object> auth = new LinkedHashMap<String, Object>();
		transaction.put("Authentication", auth);
		auth.put("GatewayLogin", _login);
		auth.put("GatewayKey", _restrictKey);
		HashMap<String, Object> request = new LinkedHashMap<String, Object>();
		transaction.put("Request", request);

		request.put("RequestType", "ProcessSingleTransaction");
		// Don't have the gateway email the customer.
		request.put("CustomerEmail","N");

		if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
			request.put("PaymentType", "CC");
			request.put("TransactionType", "CREDIT");
			request.put("ProcessType", "AUTH_CAPTURE");
			request.put("Amount", req.getTotalAmount().formattedAmountBare());
			request.put("CreditCardNumber", req.getCardNumber());

			request.put("ExpireMonth", req.getExpirationMonth());
			request.put("ExpireYear", req.getFourDigitExpirationYear());
			request.put("FirstName", req.getFirstName());
			request.put("LastName", req.getLastName());
			request.put("CVV2", req.getCardCode());
			request.put("Address", req.getAddress());
			request.put("City", req.getCity());
			request.put("State", req.getState());
			request.put("ZipCode", req.getZip());
			request.put("Country", req.getCountry());
			request.put("EmailAddress", req.getEmail());
			request.put("PhoneNumber", req.getPhone());
			request.put("InvoiceNumber", req.getInvoiceNumber());
			request.put("InvoiceDescription", req.getDescription());
		} else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
			request.put("ProcessType", "RETURN");
			request.put("Amount", req.getTotalAmount().formattedAmountBare());
			// A return identifies the card by the last four digits recorded on the earlier
			// transaction, together with that transaction's gateway id.
			request.put("CreditCardNumber", req.getReferencedTransaction().getCardLastFour());
			request.put("TransactionID", req.getReferencedTransaction().getGatewayTransactionId());
		} else if (req.getTransactionType() == GatewayRequest.TransactionType.VOID) {
			request.put("ProcessType", "VOID");
			request.put("TransactionID", req.getReferencedTransaction().getGatewayTransactionId());
		} else {
			throw new RuntimeException("Unsupported transaction type");
		}
		// There is no test host: login and key alone decide the account.
		HttpPost httpRequest = new HttpPost(Endpoints.Production);
		httpRequest.addHeader("Content-Type",	"text/xml");
		httpRequest.addHeader("Accept", "text/xml");
		
		try {
			// Called on the whole tree, Authentication and Request maps included, just before
			// serializing.
			Utils.removeNullAndEmptyEntries(transaction);
			SimpleXmlSerializer serializer = new SimpleXmlSerializer(REQUEST_ELEMENT_NAME, null);
			httpRequest.setEntity(new StringEntity(serializer.serialize(transaction), "UTF-8"));
			return httpRequest;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest,
			String responseData) {
		return new QuantumResponse(responseData);
	}

	@Override
	protected boolean settingsMatches(Gateway o) {
		// Assumes o is a QuantumGateway; the cast throws for any other type. Login, key and
		// currency must all be equal.
		QuantumGateway g = (QuantumGateway) o;
		return ObjectUtils.equals(_login, g._login)
				&& ObjectUtils.equals(_restrictKey, g._restrictKey)
				&& ObjectUtils.equals(_currency, g._currency);
	}

	@Override
	public boolean shouldTryVoidForFullRefund() {
		// VOID requests are built by createHttpRequest here.
		return true;
	}

	@Override
	public boolean isHttpError(int statusCode) {
		// Anything but 200 counts as an error, including other 2xx codes such as 201 or 204.
		return statusCode != HttpStatus.SC_OK;
	}
}
