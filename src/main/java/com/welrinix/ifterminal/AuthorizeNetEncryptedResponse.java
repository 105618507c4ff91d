/*
 * Turns an XML reply into a result by parsing it once in the constructor and storing the outcome
 * in fields. A createTransactionResponse root is checked for a transactionResponse block and its
 * response code. An ErrorResponse root goes straight to the error handler, while a parse failure
 * or any other root sets a generic invalid-response message. Success is defined only by
 * _errorMessage staying empty, and the card result fields are filled only on the approved path, so
 * on every other path they stay null.
 */
package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AuthorizeNetEncryptedResponse extends GatewayResponse
{
	static final String TRANSACTION_RESPONSE_ELEMENT_NAME = "transactionResponse";
	static final String TRANSACTION_ID_ELEMENT_NAME = "transId";
	static final String RESPONSE_CODE_ELEMENT_NAME = "responseCode";
	static final String AUTH_CODE_ELEMENT_NAME = "authCode";
	static final String AVS_RESPONSE_ELEMENT_NAME = "avsResultCode";
	static final String CVV_RESPONSE_ELEMENT_NAME = "cvvResultCode";
	static final String ERRORS_ELEMENT_NAME = "errors";
	static final String ERROR_ELEMENT_NAME = "error";
	static final String ERROR_CODE_ELEMENT_NAME = "errorCode";
	static final String ERROR_TEXT_ELEMENT_NAME = "errorText";
	static final String MESSAGES_ELEMENT_NAME = "messages";
	static final String MESSAGE_ELEMENT_NAME = "message";
	static final String MESSAGE_CODE_ELEMENT_NAME = "code";
	static final String MESSAGE_TEXT_ELEMENT_NAME = "text";
	
	static final String APPROVED = "1";
	static final String DECLINED = "2";
	static final String ERROR_RESPONSE_ELEMENT_NAME = "ErrorResponse";
	static final String RESPONSE_ELEMENT_NAME = "createTransactionResponse";
	static final String BAD_LOGIN_ID_ERROR_CODE = "13";
	static final String BAD_TRANSACTION_KEY_ERROR_CODE = "103";
	static final String BAD_CREDENTIALS_ERROR_CODE = "123";
	
	/**
	 * Built when the class is first initialized, so the string resources must be reachable by
	 * then; a code found here replaces the server's own error text.
	 */
	private static HashMap<String,String> s_codeMessages = new HashMap<String,String>()
	{{
		put(BAD_LOGIN_ID_ERROR_CODE, Utils.getString(R.string.aznet_bad_login_id));
		put(BAD_TRANSACTION_KEY_ERROR_CODE, Utils.getString(R.string.aznet_bad_transaction_key));
		put(BAD_CREDENTIALS_ERROR_CODE, Utils.getString(R.string.aznet_bad_credentials));
	}};
	
	private String _errorMessage;
	private String _transactionId;
	private String _authCode;
	private String _avsResponseCode;
	private String _cvvResponseCode;
	
	public AuthorizeNetEncryptedResponse(String response)
	{
		SimpleXmlParser parser;
		try
		{
			parser = SimpleXmlParser.parse(response);
		}
		catch(RuntimeException e)
		{
			// Parse failures are logged and turned into a message instead of being thrown, so the
			// caller still gets an object.
			Log.e("Exception while parsing Authorize.net XML response: %s", e.toString());
			invalidResponse();
			return;
		}
		
		if(RESPONSE_ELEMENT_NAME.equals(parser.getRootElement()))
		{
			Map<String,Object> fields = parser.getFields();
			Map transactionResponse = (Map)fields.get(TRANSACTION_RESPONSE_ELEMENT_NAME);
			// Without a transactionResponse block, the errors or messages at the top level carry
			// the reason.
			if(transactionResponse == null)
			{
				handleErrorResponse(fields);
			}
			else
			{
				String code = (String)transactionResponse.get(RESPONSE_CODE_ELEMENT_NAME);
				if(APPROVED.equals(code))
				{
					handleSuccessResponse(transactionResponse);
				}
				else if(DECLINED.equals(code))
				{
					// A decline gets a fixed message and ignores any error detail the block may
					// carry.
					_errorMessage = Utils.getString(R.string.aznet_declined);
				}
				else
				{
					// Any code other than 1 or 2, or a missing code, is read as an error.
					handleErrorResponse(transactionResponse);
				}
			}
		}
		else if(ERROR_RESPONSE_ELEMENT_NAME.equals(parser.getRootElement()))
		{
			handleErrorResponse(parser.getFields());
		}
		else
		{
			invalidResponse();
		}
	}
	
	@Override
	public boolean isSuccess()
	{
		// Null and "" both count as no error.
		return StringUtils.isEmpty(_errorMessage);
	}

	@Override
	public String getAuthorizationCode()
	{
		return _authCode;
	}

	@Override
	public String getAvsResponse()
	{
		return _avsResponseCode;
	}

	@Override
	public String getCardCodeResponse()
	{
		return _cvvResponseCode;
	}

	@Override
	public String getTransactionId()
	{
		return _transactionId;
	}

	@Override
	public String getErrorMessage()
	{
		return _errorMessage;
	}
	
	private void invalidResponse()
	{
		_errorMessage = Utils.getString(R.string.aznet_invalid_response);
	}
	
	private void handleErrorResponse(Map response)
	{
		// Looks first for errors/error with errorCode and errorText, then falls back to
		// messages/message with code and text; if neither path exists, the reply is treated as
		// invalid.
		Map error = (Map)response.get(ERRORS_ELEMENT_NAME);
		String codeElementName = ERROR_CODE_ELEMENT_NAME;
		String textElementName = ERROR_TEXT_ELEMENT_NAME;
		if(error != null)
			error = (Map)error.get(ERROR_ELEMENT_NAME);
			
		if(error == null)
		{
			codeElementName = MESSAGE_CODE_ELEMENT_NAME;
			textElementName = MESSAGE_TEXT_ELEMENT_NAME;
			error = (Map)response.get(MESSAGES_ELEMENT_NAME);
			if(error != null)
				error = (Map)error.get(MESSAGE_ELEMENT_NAME);
		}

		if(error == null)
		{
			invalidResponse();
		}
		else
		{
			String code = (String)error.get(codeElementName);
			String message = (String)error.get(textElementName);
			// For code 13 the credential message replaces the server text; for a code not listed,
			// such as 65, the formatted message shows the server text and the code.
			String replacement = s_codeMessages.get(code);
			if(replacement != null)
			{
				_errorMessage = replacement;
			}
			else
			{
				_errorMessage = Utils.getString(R.string.aznet_enc_error_message, message, code);
			}
		}
	}

	private void handleSuccessResponse(Map response)
	{
		// defaultString turns a missing element into "", so after approval these getters return ""
		// rather than null.
		_transactionId = StringUtils.defaultString((String)response.get(TRANSACTION_ID_ELEMENT_NAME));
		_authCode = StringUtils.defaultString((String)response.get(AUTH_CODE_ELEMENT_NAME));
		_avsResponseCode = StringUtils.defaultString((String)response.get(AVS_RESPONSE_ELEMENT_NAME));
		_cvvResponseCode = StringUtils.defaultString((String)response.get(CVV_RESPONSE_ELEMENT_NAME));
	}
	
}
