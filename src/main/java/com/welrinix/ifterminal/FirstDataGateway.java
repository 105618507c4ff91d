/*
 * Builds payment requests as a single flat Transaction XML element and hands the replies to
 * FirstDataResponse. createHttpRequest puts the credentials first, then adds fields for a sale, a
 * refund or a void. Refunds and voids refer to an earlier transaction. It then drops null and
 * empty entries and posts the XML to the demo or production endpoint, chosen by gateway ID. The
 * three constructor settings also supply the currency and decide settingsMatches. isHttpError lets
 * some error statuses through so that their bodies are parsed.
 */
package com.welrinix.ifterminal;

import java.io.UnsupportedEncodingException;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class FirstDataGateway extends Gateway {

    /**
     * Requests from this gateway ID go to the demo endpoint, and every other ID goes to
     * production.
     */
    static final String TEST_GATEWAY_ID = "AD7989-01";
    static final String TRANSACTION_ELEMENT_NAME = "Transaction";

    String _gatewayId;
    String _password;

    /**
     * Taken from settings, returned by getCurrency and sent as the currency code of each sale.
     */
    Currency _currency;

    public FirstDataGateway(GatewaySettings settings) {
        Validate.notNull(settings);
        _gatewayId = Validate.notEmpty(settings.getLogin());
        _password = Validate.notEmpty(settings.getPassword());
        // Validate.notEmpty and notNull throw on a missing setting, so a constructed gateway
        // always has all three.
        _currency = Validate.notNull(settings.getCurrency());
    }

    @Override
    public Currency getCurrency() {
        return _currency;
    }

    @Override
    public HttpUriRequest createHttpRequest(GatewayRequest req) {

        // One flat map becomes the children of the Transaction element; LinkedHashMap keeps the
        // fields in the order they are put.
        HashMap<String, Object> transaction = new LinkedHashMap<String, Object>();
        transaction.put("ExactID", _gatewayId);
        transaction.put("Password", _password);

        if (req.getTransactionType() == GatewayRequest.TransactionType.AUTH_CAPTURE) {
            // A sale sends keyed card fields, address data and any track data together.
            transaction.put("Transaction_Type", "00");
            transaction.put("DollarAmount",
                    req.getTotalAmount().formattedAmountBare());
            transaction.put("Card_Number", req.getCardNumber());
            transaction.put("Expiry_Date", req.getCardExpiration());
            transaction.put("CardHoldersName", req.getFullName());
            transaction.put("VerificationStr2", req.getCardCode());
            transaction.put("Reference_No", req.getInvoiceNumber());
            transaction.put("Currency", _currency.getCurrencyCode());
            transaction.put("Reference_3", req.getDescription());
            transaction.put("ZipCode", req.getZip());
            transaction.put("Client_Email", req.getEmail());
            // formatCardType returns null for unknown types, and the cleanup before serialization
            // then drops CardType.
            transaction.put("CardType", formatCardType(req.getCardType()));
            
            // The presence indicator is set only when a card code was entered; otherwise the field
            // is absent.
            if (StringUtils.isNotEmpty(req.getCardCode())) {
                transaction.put("CVD_Presence_Ind", "1");
            }

            // Joins address, zip, city, state and country with pipes, and null parts become empty.
            // Example: a request with only the city set gives ||City||. The separators are always
            // there, so this field is never empty and survives cleanup.
            transaction.put(
                    "VerificationStr1",
                    String.format(
                            "%s|%s|%s|%s|%s",
                            StringUtils.defaultString(req.getAddress()),
                            StringUtils.defaultString(req.getZip()),
                            StringUtils.defaultString(req.getCity()),
                            StringUtils.defaultString(req.getState()),
                            StringUtils.defaultString(req.getCountry())));
            if (req.getTaxAmount() != null) {
                transaction.put("Tax1Amount", req.getTaxAmount()
                        .formattedAmountBare());
            }

            TrackData trackData = req.getTrackData();
            // When both tracks are present, both are sent. A request without track data adds
            // neither.
            if (trackData != null) {
                if (trackData.hasTrack1()) {
                    transaction.put("Track1", trackData.getTrack1Stripped());
                }
                if (trackData.hasTrack2()) {
                    transaction.put("Track2", trackData.getTrack2Stripped());
                }
            }
        } else if (req.getTransactionType() == GatewayRequest.TransactionType.CREDIT) {
            // A refund must reference an earlier transaction, and Validate.notNull throws
            // NullPointerException otherwise. It sends that transaction's tag and authorization
            // number with this request's total.
            ITransactionLogEntry entry = req.getReferencedTransaction();
            Validate.notNull(entry);
            transaction.put("Transaction_Type", "34");
            transaction.put("DollarAmount",
                    req.getTotalAmount().formattedAmountBare());
            transaction.put("Transaction_Tag",
                    entry.getGatewayTransactionId());
            transaction.put("Authorization_Num",
                    entry.getAuthorizationCode());
            if (req.getTaxAmount() != null) {
                transaction.put("Tax1Amount", req.getTaxAmount()
                        .formattedAmountBare());
            }
        } else if (req.getTransactionType() == GatewayRequest.TransactionType.VOID) {
            ITransactionLogEntry entry = req.getReferencedTransaction();
            Validate.notNull(entry);
            transaction.put("Transaction_Type", "33");
            // A void sends the captured amount of the referenced transaction, not this request's
            // total, and sends no tax.
            transaction.put("DollarAmount",
                    entry.getCapturedAmount().formattedAmountBare());
            transaction.put("Transaction_Tag",
                    entry.getGatewayTransactionId());
            transaction.put("Authorization_Num",
                    entry.getAuthorizationCode());
        } else {
            throw new RuntimeException("Unsupported transaction type");
        }

        String url = TEST_GATEWAY_ID.equals(_gatewayId) ? Endpoints.Testing : Endpoints.Production;
        HttpPost request = new HttpPost(url);
        request.addHeader("Content-Type", "application/xml");
        request.addHeader("Accept", "application/xml");
        try {
            // Cleanup runs after every branch has added its fields and just before serialization.
            Utils.removeNullAndEmptyEntries(transaction);
            SimpleXmlSerializer serializer = new SimpleXmlSerializer(
                    TRANSACTION_ELEMENT_NAME, null);
            StringEntity entity = new StringEntity(serializer
                    .serialize(transaction), "UTF-8");
            request.setEntity(entity);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        return request;
    }

    @Override
    public GatewayResponse createGatewayResponse(
            GatewayRequest gatewayRequest, String responseData) {
        return new FirstDataResponse(responseData);
    }

    @Override
    protected boolean settingsMatches(Gateway o) {
        FirstDataGateway g = (FirstDataGateway) o;
        return (ObjectUtils.equals(_gatewayId, g._gatewayId) &&
                ObjectUtils.equals(_password, g._password) &&
                ObjectUtils.equals(_currency, g._currency));
    }

    @Override
    public boolean shouldTryVoidForFullRefund() {
        return true;
    }

    @Override
    public boolean isHttpError(int statusCode) {
        // 400 and 401 are not treated as HTTP errors; the response body is parsed instead
        switch (statusCode) {
            case HttpStatus.SC_OK:
            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_BAD_REQUEST:
            case HttpStatus.SC_UNAUTHORIZED:
                return false;
            default:
                return true;
        }
    }
    
    /**
     * Returns null for any type other than these five, including a null input.
     */
    private String formatCardType(String cardType) {
        // Map internal card type names to the gateway's names
        if (GatewayRequest.VISA.equals(cardType)) { //$NON-NLS-1$
            return "Visa"; //$NON-NLS-1$
        } else if (GatewayRequest.AMERICAN_EXPRESS.equals(cardType)) { //$NON-NLS-1$
            return "American Express"; //$NON-NLS-1$
        } else if (GatewayRequest.MASTERCARD.equals(cardType)) { //$NON-NLS-1$
            return "Mastercard"; //$NON-NLS-1$
        } else if (GatewayRequest.DISCOVER.equals(cardType)) { //$NON-NLS-1$
            return "Discover"; //$NON-NLS-1$
        } else if (GatewayRequest.PAYPAL.equals(cardType)) {  //$NON-NLS-1$
            return "PayPal"; //$NON-NLS-1$
        }
        return null;
    }
    
    static final class Endpoints {
        static final String Production = "https://api.globalgatewaye4.firstdata.com/transaction/v11";
        static final String Testing = "https://api.demo.globalgatewaye4.firstdata.com/transaction/v11";
    }
}
