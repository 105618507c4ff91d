package com.welrinix.ifterminal;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class FirstDataResponse extends GatewayResponse {

    private static final String EXACT_SUCCESS_CODE = "00";
    /**
     * Matches a plain-text body ending in a two-digit code in parentheses followed by " - " and a
     * message; group 1 is the code, group 2 the message. The leading ".*" is greedy, so the last
     * "(NN) - " in the body wins.
     */
    private static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("^.*\\(([0-9][0-9])\\) - (.*)$");
    private static final String UNAUTHORIZED_REQUEST_MESSAGE = "Unauthorized Request. Bad or missing credentials.";

    private static final String TRANSACTION_RESULT_ELEMENT = "TransactionResult";

    private static final String TRANSACTION_APPROVED_ELEMENT = "Transaction_Approved";

    private static final String TRANSACTION_TAG_ELEMENT = "Transaction_Tag";
    private static final String AUTH_CODE_ELEMENT = "Authorization_Num";
    private static final String AVS_RESPONSE_ELEMENT = "AVS";
    private static final String CVV_RESPONSE_ELEMENT = "CVV2";

    private static final String TRANSACTION_ERROR_ELEMENT = "Transaction_Error";
    private static final String EXACT_RESPONSE_CODE_ELEMENT = "EXact_Resp_Code";
    private static final String EXACT_MESSAGE_ELEMENT = "EXact_Message";

    private static final String BANK_RESPONSE_CODE_ELEMENT = "Bank_Resp_Code";
    private static final String BANK_MESSAGE_ELEMENT = "Bank_Message";
    private static final String ERROR_NUMBER_ELEMENT = "Error_Number";
    private static final String ERROR_DESCRIPTION_ELEMENT = "Error_Description";

    /**
     * Codes with a localized message of their own; any other code falls back to the generic
     * message built from the server's text and code. Both the plain-text and the XML error paths
     * use this map.
     */
    private static HashMap<String, String> s_exactCodeMessages = new HashMap<String, String>() {
        {
            put("22", Utils.getString(R.string.firstdata_invalid_card_number_error_message));
            put("25", Utils.getString(R.string.firstdata_invalid_card_expiration_error_message));
            put("26", Utils.getString(R.string.firstdata_invalid_amount_error_message));
            put("27", Utils.getString(R.string.firstdata_invalid_card_holder_error_message));
        }
    };

    private String _authCode;
    private String _avsResponseCode;
    private String _cvvResponseCode;
    private String _transactionId;

    private String _errorMessage;

    /**
     * The outcome is fixed here and never changes: success means no error message was set, so
     * every failure path must leave a non-empty _errorMessage.
     */
    public FirstDataResponse(String content) {
        Validate.notNull(content);

        // if this gateway returns a 200 status code then this should be a parsable XML document
        if (!content.startsWith("<?xml")) {
            // now verify it's not the unauthorized request error message
            if (UNAUTHORIZED_REQUEST_MESSAGE.equals(content)) {
                _errorMessage = Utils.getString(R.string.firstdata_invalid_credentials_error_message);
            } else {
                Matcher matcher = ERROR_MESSAGE_PATTERN.matcher(content);

                if (matcher.matches()) {
                    String code = matcher.group(1);
                    String message = matcher.group(2);

                    _errorMessage = s_exactCodeMessages.get(code);

                    if (_errorMessage == null) {
                        _errorMessage = String.format(Utils.getString(R.string.firstdata_generic_error_message), message, code);
                    }
                } else {
                    invalidResponse();
                }
            }
        } else {
            // The parser is only used after a successful parse, because the catch block returns.
            SimpleXmlParser parser = null;

            try {
                parser = SimpleXmlParser.parse(content);
            } catch (RuntimeException e) {
                Log.e("Exception while parsing First Data response: %s", e);
                invalidResponse();
                return;
            }

            // Only a TransactionResult root is accepted; any other well-formed XML is an invalid
            // response.
            if (!TRANSACTION_RESULT_ELEMENT.equals(parser.getRootElement())) {
                invalidResponse();
            } else {
                handleResult(parser.getFields());
            }
        }
    }

    @Override
    public boolean isSuccess() {
        return StringUtils.isEmpty(_errorMessage);
    }

    @Override
    public String getAuthorizationCode() {
        return _authCode;
    }

    @Override
    public String getAvsResponse() {
        return _avsResponseCode;
    }

    @Override
    public String getCardCodeResponse() {
        return _cvvResponseCode;
    }

    @Override
    public String getTransactionId() {
        return _transactionId;
    }

    @Override
    public String getErrorMessage() {
        return _errorMessage;
    }

    private void invalidResponse() {
        _errorMessage = Utils.getString(R.string.firstdata_invalid_response);
    }

    /**
     * Picks the code and message from one of three field pairs. An empty code always yields the
     * invalid-response message, even when a message is present.
     */
    private void handleError(Map<String, Object> result) {
        // Failed Transactions
        // The text given in the "Transaction_Error" field
        // indicates that some sort of failure has occurred at the Web Service. The field "EXact_Resp_Code"
        // indicates whether or not the transaction was sent to, and processed by, the payment network.
        // A "00" code indicates a successful transaction and a "C08" code indicates a failure in the
        // data sent from the Web Service to the payment network. In such cases the transaction never leaves
        // the Payment Gateway to be processed by the payment network. The "EXact_Message" field gives a
        // brief explanation of the error. The "Bank_Resp_Code" will be blank. Finally, the "Error_Number"
        // and "Error_Description" are more detailed explanations of the described failure.

        boolean isTransactionError = Boolean.parseBoolean((String) result.get(TRANSACTION_ERROR_ELEMENT));
        String message;
        String code;

        // A mapped exact code returns early with the localized text and skips the empty-code
        // check.
        if (isTransactionError) {
            code = (String) result.get(EXACT_RESPONSE_CODE_ELEMENT);

            String exactMessage = s_exactCodeMessages.get(code);

            if (exactMessage != null) {
                _errorMessage = exactMessage;
                return;
            }

            message = (String) result.get(EXACT_MESSAGE_ELEMENT);
        } else if (EXACT_SUCCESS_CODE.equals(result.get(EXACT_RESPONSE_CODE_ELEMENT))) {
            code = (String) result.get(BANK_RESPONSE_CODE_ELEMENT);
            message = (String) result.get(BANK_MESSAGE_ELEMENT);
        } else {
            code = (String) result.get(ERROR_NUMBER_ELEMENT);
            message = (String) result.get(ERROR_DESCRIPTION_ELEMENT);
        }

        if (StringUtils.isEmpty(code)) {
            invalidResponse();
        } else {
            _errorMessage = String.format(Utils.getString(R.string.firstdata_generic_error_message), message, code);
        }
    }

    /**
     * Transaction_Approved is read as a string; anything but a case-insensitive "true", including
     * a missing field, goes to the error path.
     */
    private void handleResult(Map<String, Object> result) {
        boolean success = Boolean.parseBoolean((String) result.get(TRANSACTION_APPROVED_ELEMENT));

        if (success) {
            // At a minimum, transaction should be returned
            _transactionId = (String) result.get(TRANSACTION_TAG_ELEMENT);
            // An approval without a Transaction_Tag is rejected, and auth code, AVS and CVV stay
            // null in that case.
            if (StringUtils.isEmpty(_transactionId)) {
                invalidResponse();
            } else {
                _authCode = (String) result.get(AUTH_CODE_ELEMENT);
                _avsResponseCode = (String) result.get(AVS_RESPONSE_ELEMENT);
                _cvvResponseCode = (String) result.get(CVV_RESPONSE_ELEMENT);
            }
        } else {
            handleError(result);
        }
    }
}
