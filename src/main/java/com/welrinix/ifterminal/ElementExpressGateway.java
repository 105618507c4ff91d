/*
 * Builds Element Express credit-card requests from a GatewayRequest and hands the replies to
 * ElementExpressResponse. createHttpRequest fills six ordered section maps (address, application,
 * card, credentials, terminal and transaction), then adjusts them for the transaction type. It
 * strips null and empty entries and serializes the nested map to XML under a root element named
 * for that type. The four credentials set by the constructor go into every request, pick the
 * endpoint and decide settingsMatches. Only sale, return and void are supported, and any other
 * type throws before anything is serialized.
 */
package com.welrinix.ifterminal;

import java.io.UnsupportedEncodingException;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class ElementExpressGateway extends Gateway {

    /**
     * Values for the terminal's CardInputCode on sales: keyed entry by default, magstripe when the
     * request was swiped.
     */
    static class CardInputCode {
        public static final String MANUAL_KEYED = "4";
        public static final String MAGSTRIPE_READ = "2";
    }

    /**
     * Values for CVVPresenceCode on sales, chosen by whether the request carries a card code.
     */
    static class CVVPresenceCode {
        public static final String NOT_PROVIDED = "1";
        public static final String PROVIDED = "2";
    }

    /**
     * Either of these two account IDs sends requests to the certification endpoint instead of
     * production.
     */
    static final String AN_TEST_ACCOUNT_ID = "1010043";
    static final String IF_TEST_ACCOUNT_ID = "1009600";
    static final String DEFAULT_TICKET_NO = "0001";
    static final String NAMESPACE = "https://transaction.elementexpress.com";

    /**
     * Set once by the constructor; all four are copied into every request and must all be equal
     * for settingsMatches to succeed.
     */
    String _accountId;
    String _accountToken;
    String _acceptorId;
    String _terminalId;

    /**
     * @param settings gateway settings (login = accountId, password = accountToken, password2 = acceptorId, password3 = terminalId)
     */
    public ElementExpressGateway(GatewaySettings settings) {
        // Validate.notEmpty throws NullPointerException for a null setting and
        // IllegalArgumentException for an empty one, so a gateway is never built with a blank
        // credential.
        Validate.notNull(settings);
        _accountId = Validate.notEmpty(settings.getLogin());
        _accountToken = Validate.notEmpty(settings.getPassword());
        _acceptorId = Validate.notEmpty(settings.getPassword2());
        _terminalId = Validate.notEmpty(settings.getPassword3());
    }

    @Override
    public Currency getCurrency() {
        // The currency comes from the Element gateway metadata, not from settings.
        return GatewayMetadata.getMetadata(GATEWAY_TYPE_ELEMENT).getDefaultCurrency();
    }

    @Override
    public HttpUriRequest createHttpRequest(final GatewayRequest req) {
        // LinkedHashMap keeps the sections in the order they are put at the end of this method.
        HashMap<String, HashMap> data = new LinkedHashMap<String, HashMap>();

        // Each section is an anonymous LinkedHashMap filled by an instance initializer, so its
        // fields keep the listed order; null values are allowed here and are removed before
        // serialization.
        @SuppressWarnings("serial")
        HashMap<String, String> address = new LinkedHashMap<String, String>() {
            {
                put("BillingEmail", req.getEmail());
                put("BillingName", req.getFullName());
                put("BillingAddress1", req.getAddress());
                put("BillingCity", req.getCity());
                put("BillingState", req.getState());
                put("BillingZipcode", req.getZip());
                put("BillingPhone", req.getPhone());
            }
        };

        TerminalAppInfo appInfo = new TerminalAppInfo();
        final String appId = Utils.getString(R.string.element_app_id);
        final String appName = Utils.getString(R.string.element_app_name);

        @SuppressWarnings("serial")
        HashMap<String, String> application = new LinkedHashMap<String, String>() {
            {
                put("ApplicationID", appId);
                put("ApplicationName", appName);
                put("ApplicationVersion", appInfo.appVersion());
            }
        };

        @SuppressWarnings("serial")
        HashMap<String, String> card = new LinkedHashMap<String, String>() {
            {
                put(Keys.CARDHOLDER_NAME, req.getFullName());
                put(Keys.CARD_NUMBER, req.getCardNumber());
                put(Keys.EXPIRATION_MONTH, req.getExpirationMonth());
                put(Keys.EXPIRATION_YEAR, req.getExpirationYear());
                put("CVV", req.getCardCode());
            }
        };

        @SuppressWarnings("serial")
        HashMap<String, String> credentials = new LinkedHashMap<String, String>() {
            {
                put("AccountID", _accountId);
                put("AccountToken", _accountToken);
                put("AcceptorID", _acceptorId);
            }
        };

        @SuppressWarnings("serial")
        HashMap<String, String> terminal = new LinkedHashMap<String, String>() {
            {
                put("TerminalID", _terminalId);
                // Placeholder codes: the sale branch overwrites both, while returns and voids send
                // them as set here.
                put(Keys.CARD_INPUT_CODE, "0");
                put(Keys.CVV_PRESENCE_CODE, "0");

                put("CardPresentCode", "2");
                put("CardholderPresentCode", "2");
                put("TerminalCapabilityCode", "3");
                put("TerminalEnvironmentCode", "2");
                put("TerminalType", "1");
                put("MotoECICode", "1");
            }
        };

        @SuppressWarnings("serial")
        HashMap<String, String> transaction = new LinkedHashMap<String, String>() {
            {
                put("MarketCode", "7");
                // Every request carries the same fixed ticket number.
                put("TicketNumber", DEFAULT_TICKET_NO);
                put("TransactionAmount", req.getTotalAmount().formattedAmountBare());
                put("ReferenceNumber", req.getInvoiceNumber());
            }
        };
        // Tax is added only when present, so a request without tax has no SalesTaxAmount field.
        if (req.getTaxAmount() != null) {
            transaction.put("SalesTaxAmount", req.getTaxAmount().formattedAmountBare());
        }

        ITransactionLogEntry refTransaction = req.getReferencedTransaction();
        // Returns and voids name the earlier sale by its gateway transaction ID; a request with no
        // referenced transaction sends none.
        if (refTransaction != null) {
            transaction.put("TransactionID", refTransaction.getGatewayTransactionId());
        }

        switch (req.getTransactionType()) {
        case CREDIT:
        // Returns and voids add nothing beyond the sections already built.
        case VOID:
            break;
        case AUTH_CAPTURE:
            // tip amount
            Money tip = req.getTipAmount();
            // A tip of zero or less is left out.
            if (tip != null && tip.isPositive()) {
                transaction.put("TipAmount", tip.formattedAmountBare());
            }
            // swiped or not
            String cardInputCode = CardInputCode.MANUAL_KEYED;
            // A swiped sale sends raw track data instead of the keyed name, number and expiry.
            // Track 2 is preferred, and Track 1 is used only when Track 2 is absent. CVV stays in
            // the card section.
            if (req.isSwiped()) {
                TrackData trackData = req.getTrackData();
                card.remove(Keys.CARDHOLDER_NAME);
                card.remove(Keys.CARD_NUMBER);
                card.remove(Keys.EXPIRATION_MONTH);
                card.remove(Keys.EXPIRATION_YEAR);
                if (trackData.hasTrack2()) {
                    card.put("Track2Data", trackData.getTrack2Stripped());
                } else { // Track1
                    card.put("Track1Data", trackData.getTrack1Stripped());
                }
                cardInputCode = CardInputCode.MAGSTRIPE_READ; 
            }
            // CVV presence
            String cvvPresenceCode = StringUtils.isEmpty(req.getCardCode()) ? CVVPresenceCode.NOT_PROVIDED : CVVPresenceCode.PROVIDED;
            terminal.put(Keys.CARD_INPUT_CODE, cardInputCode);
            terminal.put(Keys.CVV_PRESENCE_CODE, cvvPresenceCode);
            break;
        default:
            throw new RuntimeException("Unsupported transaction type");
        }

        data.put("Address", address);
        data.put("Application", application);
        data.put("Card", card);
        data.put("Credentials", credentials);
        data.put("Terminal", terminal);
        data.put("Transaction", transaction);

        // Strips null and empty entries from the nested maps, so optional fields such as a missing
        // phone number are left out of the XML.
        Utils.removeNullAndEmptyEntries(data);

        // test accounts go to the certification endpoint
        String url;
        // Example: account ID 1009600 or 1010043 posts to the certification host, and any other ID
        // posts to production.
        if (IF_TEST_ACCOUNT_ID.equals(_accountId)
                || (AN_TEST_ACCOUNT_ID.equals(_accountId))) {
            url = Endpoints.Testing;
        } else {
            url = Endpoints.Production;
        }

        // Every type that gets past the switch has an entry in s_verbForTransactionType, so verb
        // is set here.
        String verb = s_verbForTransactionType.get(req.getTransactionType());
        SimpleXmlSerializer serializer = new SimpleXmlSerializer(verb,
                NAMESPACE);

        String xmlData = serializer.serialize(data);
        HttpPost request = new HttpPost(url);
        request.addHeader("Content-Type", "text/xml");
        try {
            StringEntity entity = new StringEntity(xmlData, "UTF-8");
            request.setEntity(entity);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        return request;
    }

    /**
     * Maps each supported transaction type to the name used as the XML root element of its
     * request.
     */
    @SuppressWarnings("serial")
    final static HashMap<GatewayRequest.TransactionType, String> s_verbForTransactionType = new HashMap<GatewayRequest.TransactionType, String>() {
        {
            put(GatewayRequest.TransactionType.AUTH_CAPTURE, "CreditCardSale");
            put(GatewayRequest.TransactionType.CREDIT, "CreditCardReturn");
            put(GatewayRequest.TransactionType.VOID, "CreditCardVoid");
        }
    };

    @Override
    public GatewayResponse createGatewayResponse(
            GatewayRequest gatewayRequest, String responseData) {
        return new ElementExpressResponse(responseData);
    }

    @Override
    protected boolean settingsMatches(Gateway o) {
        // The caller must pass another ElementExpressGateway, because the cast throws
        // ClassCastException otherwise. Two gateways match only when all four credentials are
        // equal.
        ElementExpressGateway g = (ElementExpressGateway) o;
        return (ObjectUtils.equals(_accountId, g._accountId)
                && ObjectUtils.equals(_accountToken, g._accountToken)
                && ObjectUtils.equals(_acceptorId, g._acceptorId) && ObjectUtils
                    .equals(_terminalId, g._terminalId));
    }

    @Override
    public boolean shouldTryVoidForFullRefund() {
        return true;
    }

    static final class Endpoints {
        static final String Production = "https://transaction.elementexpress.com/";
        static final String Testing = "https://certtransaction.elementexpress.com/";
    }

    /**
     * Field names shared by the code that builds the card and terminal maps and the swipe branch
     * that removes or overwrites those fields.
     */
    static class Keys {
        static final String CARDHOLDER_NAME = "CardholderName";
        static final String CARD_INPUT_CODE = "CardInputCode";
        static final String CARD_NUMBER = "CardNumber";
        static final String CVV_PRESENCE_CODE = "CVVPresenceCode";
        static final String EXPIRATION_MONTH = "ExpirationMonth";
        static final String EXPIRATION_YEAR = "ExpirationYear";
    }
}
