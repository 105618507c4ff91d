/*
 * Turns a GatewayRequest into one PayTrace POST. createHttpRequest collects fields in insertion
 * order, flattens them into a single PARMLIST string and posts it. createGatewayResponse hands the
 * reply to PayTraceResponse. The credentials and test mode are fixed at construction, and
 * settingsMatches compares them.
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
 * Builds PayTrace ProcessTranx calls: every field goes into one PARMLIST of NAME~value| pairs.
 */
public final class PayTraceGateway extends Gateway {

	static final String GATEWAY_URL = "https://paytrace.com/api/default.pay";

	/**
	 * The double-brace initialisation builds an anonymous LinkedHashMap subclass. A transaction
	 * type not listed here maps to null, and that null goes into TRANXTYPE.
	 */
	static final Map<GatewayRequest.TransactionType, String> s_transactionTypeMap = new LinkedHashMap<GatewayRequest.TransactionType, String>() {
		{
			put(GatewayRequest.TransactionType.AUTH_CAPTURE, "Sale");
			put(GatewayRequest.TransactionType.AUTH_ONLY, "Authorization");
			put(GatewayRequest.TransactionType.PRIOR_AUTH_CAPTURE, "Capture");
			put(GatewayRequest.TransactionType.CREDIT, "Refund");
			put(GatewayRequest.TransactionType.VOID, "Void");
		}
	};

	String _userName;
	String _password;
	boolean _testMode;

	public PayTraceGateway(GatewaySettings settings) {
		Validate.notNull(settings);
		// Validate.notEmpty throws on a null or empty login or password, so construction fails
		// without both.
		_userName = Validate.notEmpty(settings.getLogin());
		_password = Validate.notEmpty(settings.getPassword());
		_testMode = settings.getTestMode();
	}

	@Override
	public Currency getCurrency() {
		// The currency in the settings is ignored. The gateway returns the PayTrace metadata's
		// default, which that class sets to USD.
		return GatewayMetadata.getMetadata(GATEWAY_TYPE_PAYTRACE).getDefaultCurrency();
	}

	@Override
	public HttpUriRequest createHttpRequest(GatewayRequest req) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("UN", _userName);
		fields.put("PSWD", _password);
		fields.put("TERMS", "Y");
		fields.put("METHOD", "ProcessTranx");
		fields.put("TRANXTYPE", s_transactionTypeMap.get(req.getTransactionType()));
		ITransactionLogEntry reference = req.getReferencedTransaction();
		// Any request with a referenced transaction sends only its TRANXID, with no swipe or card
		// data. Otherwise a swipe sends the track string in place of the number, expiry and code.
		if (reference != null) {
			fields.put("TRANXID", reference.getGatewayTransactionId());
		} else if (req.isSwiped()) {
			fields.put("SWIPE", req.getTrackData().generateTrackDataString());
		} else {
			fields.put("CC", req.getCardNumber());
			fields.put("EXPMNTH", req.getExpirationMonth());
			fields.put("EXPYR", req.getExpirationYear());
			fields.put("CSC", req.getCardCode());
		}
		// A void sends no AMOUNT, and every other type sends the total. TAX is added only when a
		// tax amount exists.
		if (req.getTransactionType() != GatewayRequest.TransactionType.VOID) {
			fields.put("AMOUNT", req.getTotalAmount().formattedAmountBare());
		}
		if (req.getTaxAmount() != null) {
			fields.put("TAX", req.getTaxAmount().formattedAmountBare());
		}
		fields.put("BNAME", req.getFullName());
		fields.put("BADDRESS", req.getAddress());
		fields.put("BCITY", req.getCity());
		fields.put("BSTATE", req.getState());
		fields.put("BZIP", req.getZip());
		fields.put("BCOUNTRY", req.getCountry());
		fields.put("EMAIL", req.getEmail());
		fields.put("PHONE", req.getPhone());
		fields.put("INVOICE", req.getInvoiceNumber());
		fields.put("DESCRIPTION", req.getDescription());
		fields.put("CUSTREF", req.getPONumber());
		fields.put("INTEGRATORID", Utils.getString(R.string.paytrace_integrator_id));
		// Test mode is set by the gateway settings or per request
		if (req.isTestTransaction() || _testMode) {
			fields.put("TEST", "Y");
		}
		Utils.removeNullAndEmptyEntries(fields);

		// The loop calls replaceAll on every value, so a null left in the map would throw here.
		// For example, DESCRIPTION "Gift|Card~2" is sent as "DESCRIPTION~Gift Card 2|", and every
		// pair ends in '|'.
		StringBuilder parmList = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// '~' and '|' delimit the list, so they cannot appear in a value
			parmList.append(field.getKey()).append('~').append(field.getValue().replaceAll("[~|]", " ")).append('|');
		}
		FormData formData = new FormData();
		// The whole list travels as one form field, and FormData does the form encoding.
		formData.addPair("PARMLIST", parmList.toString());
		HttpPost request = new HttpPost(GATEWAY_URL);
		request.setEntity(formData.createEntity());
		return request;
	}

	@Override
	public GatewayResponse createGatewayResponse(GatewayRequest gatewayRequest, String responseData) {
		return new PayTraceResponse(responseData);
	}

	@Override
	protected boolean settingsMatches(Gateway o) {
		PayTraceGateway g = (PayTraceGateway) o;
		// The cast assumes the other gateway is a PayTraceGateway. ObjectUtils.equals compares the
		// credentials null-safely.
		return _testMode == g._testMode && ObjectUtils.equals(_userName, g._userName) && ObjectUtils.equals(_password, g._password);
	}

	@Override
	public boolean isTestMode() {
		return _testMode;
	}
}
