/*
 * Turns the outcome of a charge into the keys returned to the calling app, either as a Bundle or
 * as query parameters on a return URL. One constructor records only a result code. The other
 * copies amounts, card details and the transaction id from a completed gateway task and marks the
 * result approved. toBundle and toUri then write the same ifcc_ keys, choosing them by response
 * code. Any code other than approved, cancelled or declined is reported as an error with its
 * message.
 */
package com.welrinix.ifterminal;

import android.net.Uri;
import android.os.Bundle;

import com.welrinix.chargeapi.ChargeResponse;

public class ChargeResponseInternal extends ChargeResponse {

    public ChargeResponseInternal(Code code) {
        _responseCode = code;
    }

    public ChargeResponseInternal(GatewayTask task) {
        // Every value below is read from the task's request and response, so both must exist; each
        // missing piece throws IllegalArgumentException.
        if (task == null) throw new IllegalArgumentException("task");

        // extract data from request
        GatewayRequest req = task.getGatewayRequest();
        GatewayResponse response = task.getGatewayResponse();
        if (req == null) {
            throw new IllegalArgumentException("task is missing request");
        } else if (response == null) {
            throw new IllegalArgumentException("task is missing response");
        }
        _amount = req.getTotalAmount().formattedAmountBare();
        _cardType = req.getCardType();
        _currency = req.getSubtotalAmount().getCurrency().getCurrencyCode();
        // E.g. a sanitized "xxxx xxxx xxxx 1234" becomes "XXXXXXXXXXXX1234".
        _redactedCardNumber = req.getSanitizedCardNumber().replace('x', 'X').replace(" ", "");
        _responseCode = Code.APPROVED;
        _transactionId = response.getTransactionId();
        
        // Tax and tip fields stay null when absent or zero, and toUri then leaves them out.
        if (req.getTaxAmount() != null && !req.getTaxAmount().isZero()) {
            _taxAmount = req.getTaxAmount().formattedAmountBare();
            _taxRate = Money.TAX_RATE_FORMATTER.format(req.getTaxRate());
        }
        if (req.getTipAmount() != null && !req.getTipAmount().isZero()) {
            _tipAmount = req.getTipAmount().formattedAmountBare();
        }

    }

    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }

    public Bundle toBundle() {
        return toBundle(null);
    }

    public Bundle toBundle(Bundle extraParams) {
        Bundle bundle = new Bundle();
        // Stored even when null, as happens through the no-argument toBundle.
        bundle.putBundle("ifcc_extraParams", extraParams);

        // Only fields that fit the code are written; e.g. a declined response carries just
        // ifcc_responseType, and unset approved fields are stored as null entries.
        switch (_responseCode) {
            case APPROVED:
                bundle.putString("ifcc_responseType",
                        "approved");
                bundle.putString("ifcc_amount", _amount);
                bundle.putString("ifcc_taxAmount", _taxAmount);
                bundle.putString("ifcc_taxRate", _taxRate);
                bundle.putString("ifcc_tipAmount", _tipAmount);
                bundle.putString("ifcc_cardType", _cardType);
                bundle.putString("ifcc_currency", _currency);
                bundle.putString("ifcc_redactedCardNumber", _redactedCardNumber);
                bundle.putString("ifcc_transactionId", _transactionId);
                break;

            case CANCELLED:
                bundle.putString("ifcc_responseType",
                        "cancelled");
                break;

            case DECLINED:
                bundle.putString("ifcc_responseType",
                        "declined");
                break;

            // Any other code, including one from the code-only constructor, reports error with
            // whatever message setErrorMessage gave, possibly null.
            default:
                bundle.putString("ifcc_responseType", "error");
                bundle.putString("ifcc_errorMessage", _errorMessage);
                break;
        }

        return bundle;
    }

    public Uri toUri(String returnURL, Bundle extraParams) {

        Uri parsedReturnURL = Uri.parse(returnURL);
        Uri.Builder builder = parsedReturnURL.buildUpon();

        // add extra params
        if (extraParams != null) {
            // Extras are appended before the ifcc_ keys, and appendQueryParameter adds rather than
            // replaces, so an extra with an ifcc_ name would appear alongside the real one.
            for (String key : extraParams.keySet()) {
                addQueryParam(builder, key, extraParams.getString(key));
            }
        }

        switch (_responseCode) {
            case APPROVED:
                addQueryParam(builder, "ifcc_responseType",
                        "approved");
                addQueryParam(builder, "ifcc_amount", _amount);
                addQueryParam(builder, "ifcc_taxAmount", _taxAmount);
                addQueryParam(builder, "ifcc_taxRate", _taxRate);
                addQueryParam(builder, "ifcc_tipAmount", _tipAmount);
                addQueryParam(builder, "ifcc_cardType", _cardType);
                addQueryParam(builder, "ifcc_currency", _currency);
                addQueryParam(builder, "ifcc_redactedCardNumber",
                        _redactedCardNumber);
                addQueryParam(builder, "ifcc_transactionId", _transactionId);
                break;

            case CANCELLED:
                addQueryParam(builder, "ifcc_responseType",
                        "cancelled");
                break;

            case DECLINED:
                addQueryParam(builder, "ifcc_responseType",
                        "declined");
                break;

            default:
                addQueryParam(builder, "ifcc_responseType",
                        "error");
                addQueryParam(builder, "ifcc_errorMessage", _errorMessage);
                break;
        }

        return builder.build();
    }

    /**
     * Null values are dropped rather than written as empty parameters.
     */
    private void addQueryParam(Uri.Builder builder, String key, String value) {
        if (value != null) {
            builder.appendQueryParameter(key, value);
        }
    }

}
