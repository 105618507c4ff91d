/*
 * Reads a card-not-present reply from a fixed-position field list, and each getter fetches one
 * index through the inherited getField. Index 0 holds the response code here, so the indexes
 * differ from the card-present layout. Only getErrorMessage combines fields; the other getters
 * return the raw strings.
 */
package com.welrinix.ifterminal;

public final class AuthorizeNetCNPResponse extends AuthorizeNetResponse
{
	public AuthorizeNetCNPResponse(String responseData)
	{
		super(responseData);
	}

	@Override
	public String getErrorMessage()
	{
		String errorMessage;
		// Order matters: an approved reply yields null before the unsettled-credit check is made,
		// and that check wins over the formatted message.
		if(isSuccess())
			errorMessage = null;
		else if(isUnsettledCredit())
			errorMessage = Utils.getString(R.string.unsettled_credit);
		else
			errorMessage = String.format(Utils.getString(R.string.aznet_cnp_error_message), getResponseReasonText(), getResponseCode(), getResponseSubCode(), getResponseReasonCode());
		return errorMessage;
	}

	@Override
	public String getResponseCode()
	{
		// The response code comes first in this layout, with no version field ahead of it.
		return getField(0);
	}

	public String getResponseSubCode()
	{
		return getField(1);
	}

	@Override
	public String getResponseReasonCode()
	{
		return getField(2);
	}

	public String getResponseReasonText()
	{
		return getField(3);
	}

	@Override
	public String getAuthorizationCode()
	{
		return getField(4);
	}

	@Override
	public String getAvsResponse()
	{
		return getField(5);
	}

	@Override
	public String getTransactionId()
	{
		return getField(6);
	}

	/**
	 * Indexes 7 through 36 are returned as received, with no parsing or checking.
	 */
	public String getInvoiceNumber()
	{
		return getField(7);
	}

	public String getTransactionDescription()
	{
		return getField(8);
	}

	public String getAmount()
	{
		return getField(9);
	}

	public String getMethod()
	{
		return getField(10);
	}

	public String getTransactionType()
	{
		return getField(11);
	}

	public String getCustomerId()
	{
		return getField(12);
	}

	public String getFirstName()
	{
		return getField(13);
	}

	public String getLastName()
	{
		return getField(14);
	}

	public String getCompany()
	{
		return getField(15);
	}

	public String getAddress()
	{
		return getField(16);
	}

	public String getCity()
	{
		return getField(17);
	}

	public String getState()
	{
		return getField(18);
	}

	public String getZipCode()
	{
		return getField(19);
	}

	public String getCountry()
	{
		return getField(20);
	}

	public String getPhone()
	{
		return getField(21);
	}

	public String getFax()
	{
		return getField(22);
	}

	public String getEmailAddress()
	{
		return getField(23);
	}

	public String getShipToFirstName()
	{
		return getField(24);
	}

	public String getShipToLastName()
	{
		return getField(25);
	}

	public String getShipToCompany()
	{
		return getField(26);
	}

	public String getShipToAddress()
	{
		return getField(27);
	}

	public String getShipToCity()
	{
		return getField(28);
	}

	public String getShipToState()
	{
		return getField(29);
	}

	public String getShipToZipCode()
	{
		return getField(30);
	}

	public String getShipToCountry()
	{
		return getField(31);
	}

	public String getTax()
	{
		return getField(32);
	}

	public String getDuty()
	{
		return getField(33);
	}

	public String getFreight()
	{
		return getField(34);
	}

	public String getTaxExempt()
	{
		return getField(35);
	}

	public String getPurchaseOrderNumber()
	{
		return getField(36);
	}

	// "The Merchant MD5 Hash value that was supplied in the request from the merchant’s website used to authenticate the transaction uniquely as from that merchant."
	public String getMd5Hash()
	{
		return getField(37);
	}

	@Override
	public String getCardCodeResponse()
	{
		// The card code result sits at 38, after the hash, not beside the AVS result at 5.
		return getField(38);
	}

	public String getCAVVResponse()
	{
		return getField(39);
	}
}
