/*
 * Reads a card-present reply from a fixed-position field list, where a version field at index 0
 * shifts the response code to index 1. getErrorMessage makes its checks in the same order as the
 * card-not-present reply but formats only three values, because this layout has no sub code.
 */
package com.welrinix.ifterminal;

// Example response:
// 1|1|1|This transaction has been approved.|357838|y|account was not specified in the original payment|account was not specified in the original payment|631858854
public final class AuthorizeNetCPResponse extends AuthorizeNetResponse
{
	public AuthorizeNetCPResponse(String responseData)
	{
		super(responseData);
	}

	@Override
	public String getErrorMessage()
	{
		String errorMessage;
		if(isSuccess())
			errorMessage = null;
		else if(isUnsettledCredit())
			errorMessage = Utils.getString(R.string.unsettled_credit);
		else
			errorMessage = String.format(Utils.getString(R.string.aznet_cp_error_message), getResponseReasonText(), getResponseCode(), getResponseReasonCode());
		return errorMessage;
	}

	public String getVersion()
	{
		return getField(0);
	}

	@Override
	public String getResponseCode()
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
	public String getCardCodeResponse()
	{
		return getField(6);
	}

	@Override
	public String getTransactionId()
	{
		return getField(7);
	}

	public String getMd5Hash()
	{
		return getField(8);
	}

	public String getUserReference()
	{
		return getField(9);
	}
}
