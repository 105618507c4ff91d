/*
 * Parses the gateway's SOAP XML reply and exposes its result fields through the GatewayResponse
 * getters. The constructor finds the Body element, then takes either its SendTranResponse map or,
 * when that is absent, its Fault map. It stores whichever it finds in _response and sets _isFault
 * for the Fault case. Every getter reads from _response or from its nested tranData and
 * detail/SystemFault maps, and returns null when a level is missing, so a reply without a body
 * yields nulls rather than exceptions. getErrorMessage combines these values with three static
 * code-to-text tables into one formatted message.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;

public final class TransExpressResponse extends GatewayResponse {	

	public TransExpressResponse(String data) {
		// The whole parsed tree is kept in _responseData, but only its Body child is inspected;
		// the cast requires nested elements to come back as Map values, otherwise a
		// ClassCastException is thrown.
		_responseData = SimpleXmlParser.parse(data);
		Map soapBody = (Map)_responseData.getFields().get("Body");		
		// With no Body, _response stays null and _isFault stays false, so isSuccess returns false
		// and getErrorMessage falls back to the generic text "Error" with a null code.
		if(soapBody == null) {
			Log.e("Expected soap envelope from Transaction Express response.");
		} else {
			_response = (Map)soapBody.get("SendTranResponse");			
			// A missing SendTranResponse is treated as a SOAP fault; _isFault and _response must
			// both be set before the log line, because getSystemFault reads both to reach the
			// fault details.
			if(_response == null) {
				_isFault = true;
				// If the body holds neither element, _response is null here and all three fault
				// getters return null, so the log line shows nulls.
				_response = (Map)soapBody.get("Fault");				
				Log.e("Fault Error: %s - %s (%s)", getFaultName(), getFaultMessage(), getFaultErrorCode());				
			}
		}
	}
	
	public boolean isSuccess() {
		// Success needs a non-fault reply whose rspCode is exactly "00"; equals is called on the
		// constant, so a null code simply fails instead of throwing.
		if(_isFault || !ResponseCode.Approved.equals(this.getResponseCode())) {
			return false;
		} else {
			return true;
		}
	}

	public Map getAmountData() {
		// Returns null both when there is no reply map and when the reply has no additionalAmount
		// entry.
		return _response == null ? null : (Map)_response.get("additionalAmount"); 
	}
	
	public Map getAuthResponseData() {
		return _response == null ? null : (Map)_response.get("authRsp"); 
	}
	
	public String getAuthorizationCode() {
		// Reads auth from the tranData map; null when the reply has no tranData, which is always
		// the case for a fault reply.
		return getTransactionData() == null ? null : (String)getTransactionData().get("auth");		
	}

	public String getAvsResponse() {
		return getTransactionData() == null ? null : (String)getTransactionData().get("avsRslt");		
	}
	
	public String getCardCodeResponse() {		
		return getTransactionData() == null ? null : (String)getTransactionData().get("secRslt");		
	}

	/**
	 * Returns null on success; otherwise builds a description and a code and passes both to a
	 * resource format string. For a fault, the code is the SystemFault errorCode and the text
	 * comes from the fault table, falling back to the fault name. Otherwise the text comes from
	 * the response table, or "Error" if the code is not listed. Example: rspCode "05" with
	 * extRspCode "B40B" gives description "Do not honor - Declined Post – Bad CVV result" and code
	 * "05, B40B".
	 */
	public String getErrorMessage() {
		if(isSuccess()) {
			return null;
		} else {
			String responseCode = null;
			String errorDescription = null;
			if(_isFault) {
				responseCode = getFaultErrorCode();
				// Only the two credential codes 50008 and 50012 have table entries, so other
				// faults show the gateway's fault name, which may itself be null.
				errorDescription = getFaultMessage(responseCode);
				if(errorDescription == null) {
					errorDescription = getFaultName();
				}
			} else {
				responseCode = this.getResponseCode();
				errorDescription = getResponseMessage(responseCode);
				if(errorDescription == null) {
					errorDescription = "Error";
				}
				String extendedResponseCode = this.getExtendedResponseCode();
				if(extendedResponseCode != null) {
					String extendedResponseMessage = getExtendedResponseMessage(extendedResponseCode);
					if(extendedResponseMessage != null) {
						errorDescription = String.format("%s - %s", errorDescription, extendedResponseMessage);
					}
					// The extended code is appended even when it has no table entry; in that case
					// only the code changes and the description keeps just the base text.
					responseCode = String.format("%s, %s", responseCode, extendedResponseCode);
				}
			}
			// The format string takes the description first and the code second; its wording comes
			// from the app's string resources.
			return String.format(Utils.getString(R.string.transxp_error_message), errorDescription, responseCode);
		}
	}

	public String getExtendedResponseCode() {
		return _response == null ? null : (String)_response.get("extRspCode");		
	}	

	public String getFaultErrorCode() {
		// SystemFault sits at Fault/detail/SystemFault; this and the next two getters return null
		// for non-fault replies or when that path is incomplete.
		return this.getSystemFault() == null ? null : (String)this.getSystemFault().get("errorCode");
	}
	
	public String getFaultMessage() {
		return this.getSystemFault() == null ? null : (String)this.getSystemFault().get("message");
	}
	
	public String getFaultName() {
		return this.getSystemFault() == null ? null : (String)this.getSystemFault().get("name");
	}
		
	public String getResponseCode() {
		return _response == null ? null : (String)_response.get("rspCode");	
	}
	
	public Map getSystemFault() {
		// Both checks are needed: for a normal reply _response holds SendTranResponse, and any
		// detail entry there is ignored.
		if(_isFault && _response != null) {
			Map detail = (Map)_response.get("detail");
			if(detail != null) {
				return (Map)detail.get("SystemFault");						
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public Map getTransactionData() {
		// tranData is the source for the authorization code, AVS and card-code results and the
		// transaction number.
		return _response == null ? null : (Map)_response.get("tranData"); 
	}
	
	public String getTransactionId() {
		return getTransactionData() == null ? null : (String)getTransactionData().get("tranNr");		
	}	
	
	/**
	 * Filled on the first lookup and then reused for every later call; an unlisted or null code
	 * returns null.
	 */
	static Map<String, String> s_extendedResponseMessageMappings;
	/**
	 * Maps extRspCode values to descriptions for getErrorMessage; lookups are exact and
	 * case-sensitive, so "b40a" would not match "B40A".
	 */
	static String getExtendedResponseMessage(String extendedResponseCode) {
		if(s_extendedResponseMessageMappings == null) {
			HashMap<String, String> mappings = new HashMap<String, String>();
			mappings.put("A400", "Approved Post – Re-auth attempt approved and settled");
			mappings.put("A401", "Approved Post – Reversal approved by NID");
			mappings.put("A402", "Approved Post – Reversal enqueued by NID. The reversal has been accepted, and it will be sent when the Active/Active partner becomes available. There is no financial impact until the reversal has been pulled out of the queue. A reversal is not guaranteed to occur when the Active/Active partner becomes available. However, any financial discrepancy is found through reconciliation.");
			mappings.put("B400", "Declined Post – Re-auth attempt declined and original auth settled");
			mappings.put("B401", "Declined Post – Re-auth attempt declined and settle amount greater than auth amount");
			mappings.put("B402", "Declined Post – Re-auth attempt declined and settle amount less than auth amount");
			mappings.put("B403", "Declined Post – Re-auth attempt declined and original auth expired");
			mappings.put("B404", "Declined Post – Merchant closed");
			mappings.put("B405", "Declined Post – Invalid input type for this merchant");
			mappings.put("B406", "Declined Post – Invalid transaction type for this merchant");
			mappings.put("B407", "Declined Post – Invalid product type for this merchant");
			mappings.put("B408", "Declined Post – Auth and settle amounts differ and merchant not configured for managed services");
			mappings.put("B40A", "Declined Post – Bad AVS result");
			mappings.put("B40B", "Declined Post – Bad CVV result");
			mappings.put("B40C", "Declined Post – Merchant’s closed date has passed, merchant forced closed");
			mappings.put("B40D", "Declined Post – Re-auth resulted in hard decline");
			mappings.put("B40E", "Declined Post – Merchant suspended");
			mappings.put("B40F", "Declined Post – Invalid transaction linking");
			mappings.put("B40G", "Declined Post – Original transaction already linked");
			mappings.put("B40H", "Declined Post – Original transaction not found");
			mappings.put("B40I", "Declined Post – Original transaction declined");
			mappings.put("B40J", "Declined Post – Invalid merchant ID in linked transaction");
			mappings.put("B40K", "Declined Post – Credit linked to unextracted settle transaction");
			mappings.put("B40L", "Declined Post – Auth resubmission linked to approved auth");
			mappings.put("B40M", "Declined Post – Merchant not configured");
			mappings.put("B40N", "Declined Post – Card type sent in message did not match card type derived from routing information");
			mappings.put("B40P", "Declined Post – Card security code length invalid for the card type");
			mappings.put("B40Q", "Magnetic stripe invalid for the industry code");
			mappings.put("B40R", "The refund amount exceeded the transaction amount.");
			mappings.put("B40S", "The void/reversal is linked to an extracted transaction.");			
			s_extendedResponseMessageMappings = mappings;
		}
		return s_extendedResponseMessageMappings.get(extendedResponseCode);					
	}
	
	static Map<String, String> s_faultMessageMappings;
	/**
	 * This static one-argument overload maps a fault error code to advice text; it is separate
	 * from the instance getFaultMessage(), which returns the gateway's own fault message.
	 */
	static String getFaultMessage(String errorCode) {
		if(s_faultMessageMappings == null) {
			HashMap<String, String> mappings = new HashMap<String, String>();
			mappings.put("50008", "Please verify your gateway credentials.");
			mappings.put("50012", "Please verify your gateway credentials.");
			s_faultMessageMappings = mappings;
		}
		return s_faultMessageMappings.get(errorCode);					
	}
	
	static Map<String, String> s_responseMessageMappings;
	/**
	 * Maps rspCode values, two characters each, to descriptions; built once on first use and
	 * reused, and returns null for any code not listed.
	 */
	static String getResponseMessage(String responseCode) {
		if(s_responseMessageMappings == null) {
			HashMap<String, String> mappings = new HashMap<String, String>();
			mappings.put("00", "Approved or completed successfully");
			mappings.put("01", "Refer to card issuer");
			mappings.put("02", "Refer to card issuer, special condition");
			mappings.put("03", "Invalid merchant");
			mappings.put("04", "Pick-up card");
			mappings.put("05", "Do not honor");
			mappings.put("06", "Error");
			mappings.put("07", "Pick-up card, special condition");
			mappings.put("08", "Honor with identification");
			mappings.put("10", "Approved, partial");
			mappings.put("12", "Invalid transaction");
			mappings.put("13", "Invalid amount");
			mappings.put("14", "Invalid card number");
			mappings.put("15", "No such issuer");
			mappings.put("17", "Customer cancellation");
			mappings.put("19", "Re-enter transaction");
			mappings.put("21", "No action taken");
			mappings.put("25", "Unable to locate record");
			mappings.put("28", "File update file locked");
			mappings.put("30", "Format error");
			mappings.put("32", "Completed partially - Valid for MasterCard Reversal Requests Only - Used in a reversal message to indicate the reversal request is for an amount less than the original transaction.");
			mappings.put("39", "No credit account");
			mappings.put("41", "Lost card, pick-up");
			mappings.put("43", "Stolen card, pick-up");
			mappings.put("51", "Not sufficient funds");
			mappings.put("52", "No checking account");
			mappings.put("53", "No savings account");
			mappings.put("54", "Expired card");
			mappings.put("55", "Incorrect PIN");
			mappings.put("57", "Transaction not permitted to cardholder");
			mappings.put("58", "Transaction not permitted on terminal");
			mappings.put("59", "Suspected fraud");
			mappings.put("61", "Exceeds withdrawal limit");
			mappings.put("62", "Restricted card");
			mappings.put("63", "Security violation");
			mappings.put("65", "Exceeds withdrawal frequency");
			mappings.put("68", "Response received too late");
			mappings.put("69", "Advice received too late");
			mappings.put("70", "Reserved for future use");
			mappings.put("75", "PIN tries exceeded");
			mappings.put("76", "Reversal: Unable to locate previous message (no match on Retrieval Reference Number).");
			mappings.put("77", "Previous message located for a repeat or reversal, but repeat or reversal data is inconsistent with original message.");
			mappings.put("78", "Invalid/non-existent account – Decline (MasterCard specific)");
			mappings.put("79", "Already reversed (by Switch)");
			mappings.put("80", "No financial Impact (Reserved for declined debit)");
			mappings.put("81", "PIN cryptographic error found by the Visa security module during PIN decryption.");
			mappings.put("82", "Incorrect CVV");
			mappings.put("83", "Unable to verify PIN");
			mappings.put("84", "Invalid Authorization Life Cycle – Decline (MasterCard) or Duplicate Transaction Detected (Visa)");
			mappings.put("85", "No reason to decline a request for Account Number Verification or Address Verification");
			mappings.put("86", "Cannot verify PIN");
			mappings.put("91", "Issuer or switch inoperative");
			mappings.put("92", "Destination Routing error");
			mappings.put("93", "Violation of law");
			mappings.put("94", "Duplicate Transmission (Integrated Debit and MasterCard)");
			mappings.put("96", "System malfunction");
			mappings.put("B1", "Surcharge amount not permitted on Visa cards or EBT Food Stamps");
			mappings.put("B2", "Surcharge amount not supported by debit network issuer");
			mappings.put("N0", "Force STIP");
			mappings.put("N3", "Cash service not available");
			mappings.put("N4", "Cash request exceeds Issuer limit");
			mappings.put("N5", "Ineligible for re-submission");
			mappings.put("N7", "Decline for CVV2 failure");
			mappings.put("N8", "Transaction amount exceeds preauthorized approval amount");
			mappings.put("P0", "Approved; PVID code is missing, invalid, or has expired");
			mappings.put("P1", "Declined; PVID code is missing, invalid, or has expired");
			mappings.put("P2", "Invalid biller Information");
			mappings.put("R0", "The transaction was declined or returned, because the cardholder requested that payment of a specific recurring or installment payment transaction be stopped.");
			mappings.put("R1", "The transaction was declined or returned, because the cardholder requested that payment of all recurring or installment payment transactions for a specific merchant account be stopped.");
			mappings.put("Q1", "Card Authentication failed");
			mappings.put("XA", "Forward to Issuer");
			mappings.put("XD", "Forward to Issuer");			
			s_responseMessageMappings = mappings;
		}
		return s_responseMessageMappings.get(responseCode);
	}	

	/**
	 * Holds the single approval code that isSuccess compares against.
	 */
	static final class ResponseCode {
		final static String Approved = "00";
	}
	
	/**
	 * Full parsed reply; only its Body is read, and only in the constructor.
	 */
	SimpleXmlParser _responseData;
	/**
	 * The SendTranResponse map when _isFault is false, the Fault map when true, or null when the
	 * body had neither.
	 */
	Map _response;
	/**
	 * Set only by the constructor, when the body lacks SendTranResponse.
	 */
	boolean _isFault = false;
}
