/*
 * Abstract base for payment gateway clients: getResponse builds a request with the subclass's
 * createHttpRequest, runs it on the caller's HttpClient, rejects statuses that isHttpError flags,
 * and hands the body text to createGatewayResponse for parsing. Type constants name each gateway
 * and group them by which extra credentials they need. Instances compare equal only when they are
 * the same subclass with equal currency, test flags and subclass settings. Overridable defaults
 * describe refund support, request validation and how a test transaction's result is judged.
 */
package com.welrinix.ifterminal;

import java.io.IOException;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public abstract class Gateway {
    
    public static final String GATEWAY_TYPE_ACCEPTIVA = "acceptiva";
    public static final String GATEWAY_TYPE_AZNET = "authorize_net";
    public static final String GATEWAY_TYPE_AZNET_CP = "authorize_net_cp";
    public static final String GATEWAY_TYPE_BEANSTREAM = "beanstream";
    public static final String GATEWAY_TYPE_BLUEFIN = "bluefin";
    public static final String GATEWAY_TYPE_BLUEPAY = "bluepay";
    public static final String GATEWAY_TYPE_BRAINTREE = "braintree";
    public static final String GATEWAY_TYPE_ELEMENT = "element";
    public static final String GATEWAY_TYPE_FIRSTDATA = "firstdata";
    public static final String GATEWAY_TYPE_MERCHANTWARE = "merchantware";
    public static final String GATEWAY_TYPE_NMI = "nmi";
    public static final String GATEWAY_TYPE_PAYPAL = "paypal";
    public static final String GATEWAY_TYPE_PAYTRACE = "paytrace";
    public static final String GATEWAY_TYPE_PIN = "pin";
    public static final String GATEWAY_TYPE_QUANTUM = "quantum";
    public static final String GATEWAY_TYPE_SAGE = "sage";
    public static final String GATEWAY_TYPE_STRIPE = "stripe";
    public static final String GATEWAY_TYPE_TRANSFIRST = "transfirst";
    public static final String GATEWAY_TYPE_TRANSXP = "transxp";
    public static final String GATEWAY_TYPE_USAEPAY = "usa_epay";
    public static final String GATEWAY_TYPE_VERIFI = "verifi";
    
    /**
     * Holds all 21 type constants declared above; Arrays.asList gives a fixed-size list, so add
     * and remove throw.
     */
    public static final List<String> SUPPORTED_GATEWAYS = Arrays.asList(
            GATEWAY_TYPE_ACCEPTIVA, GATEWAY_TYPE_AZNET, GATEWAY_TYPE_AZNET_CP, GATEWAY_TYPE_BEANSTREAM, GATEWAY_TYPE_BLUEFIN, GATEWAY_TYPE_BLUEPAY,
            GATEWAY_TYPE_BRAINTREE, GATEWAY_TYPE_ELEMENT, GATEWAY_TYPE_FIRSTDATA, GATEWAY_TYPE_MERCHANTWARE, GATEWAY_TYPE_NMI,
            GATEWAY_TYPE_PAYPAL, GATEWAY_TYPE_PAYTRACE, GATEWAY_TYPE_PIN, GATEWAY_TYPE_QUANTUM, GATEWAY_TYPE_TRANSFIRST, GATEWAY_TYPE_TRANSXP,
            GATEWAY_TYPE_SAGE, GATEWAY_TYPE_STRIPE, GATEWAY_TYPE_USAEPAY, GATEWAY_TYPE_VERIFI);
    
    public static final List<String> GATEWAYS_REQUIRING_PASSWORD2 = Arrays.asList(
            GATEWAY_TYPE_BEANSTREAM, GATEWAY_TYPE_BRAINTREE, GATEWAY_TYPE_ELEMENT, GATEWAY_TYPE_MERCHANTWARE, GATEWAY_TYPE_PAYPAL);
    
    /**
     * Element is the only entry and also appears in GATEWAYS_REQUIRING_PASSWORD2, so every gateway
     * here is in the password2 list too.
     */
    public static final List<String> GATEWAYS_REQUIRING_PASSWORD3 = Arrays.asList(
            GATEWAY_TYPE_ELEMENT);
    
    public abstract HttpUriRequest createHttpRequest(GatewayRequest transaction);
    
    public abstract GatewayResponse createGatewayResponse(GatewayRequest transaction, String responseContent);
    
    public boolean isTestMode() {
        return false;
    }
    
    public boolean isTestServer() {
        return false;
    }
    
    protected abstract boolean settingsMatches(Gateway gateway);
    
    /**
     * Any status other than 200 counts as an error, so 201 or 204 would throw in getResponse;
     * subclasses can override to accept other codes.
     */
    public boolean isHttpError(int statusCode) {
        return HttpStatus.SC_OK != statusCode;
    }
    
    public GatewayResponse getResponse(HttpClient client, GatewayRequest transaction) throws IOException, HttpResponseException {
        HttpUriRequest httpRequest = createHttpRequest(transaction);
        // A fresh BasicHttpContext per call means no context attributes carry over from one
        // transaction to the next.
        HttpResponse httpResponse = client.execute(httpRequest, new BasicHttpContext());
        
        StatusLine statusLine = httpResponse.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        
        if (isHttpError(statusCode)) {
            // The body is read to its end, which gives the connection back to the client.
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
            // The caller gets the numeric code and the status line text, e.g. 500 with "HTTP/1.1
            // 500 Internal Server Error".
            throw new HttpResponseException(statusCode, statusLine.toString());
        }
        
        // Reached only for statuses isHttpError accepts; the whole body is read into a string
        // before the subclass parses it.
        return createGatewayResponse(transaction, EntityUtils.toString(httpResponse.getEntity()));
    }
    
    public boolean supportsRefunds() {
        return true;
    }
    
    public abstract Currency getCurrency();
    
    public boolean shouldTryVoidForFullRefund() {
        return false;
    }
    
    @Override
    public boolean equals(Object object) {
       boolean equal = true;
               
        if (this == object) {
            // do nothing
        } else if (object == null) {
            equal = false;
        } else if (!getClass().equals(object.getClass())) {
            // Comparing exact runtime classes means two different gateway subclasses are never
            // equal, even with matching currency and flags, which keeps equals symmetric.
            equal = false;
        } else {
            Gateway other = (Gateway)object;
        
            // ObjectUtils.equals treats two null currencies as equal; settingsMatches runs last
            // and only on an object already known to be the same class, so subclasses can cast its
            // argument.
            equal = ObjectUtils.equals(getCurrency(), other.getCurrency()) &&
                            isTestMode() == other.isTestMode() &&
                            isTestServer() == other.isTestServer() &&
                            settingsMatches(other);
        }

        return equal;
    }
    
    public String validateRequest(GatewayRequest request) {
        return null;
    }
    
    public String troubleshootingDescription() {
        // getCurrency() must not return null here, since getCurrencyCode is called on it directly.
        return String.format("GatewayType = %s\nCurrency = %s\nIsTestMode = %s\nIsTestServer = %s\n",
                getClass().getName(),
                getCurrency().getCurrencyCode(),
                Boolean.toString(isTestMode()),
                Boolean.toString(isTestServer()));
    }
    
    /**
     * By default, an account is considered valid when the given test response is successful.
     * Gateways that behave differently should override this method.
     * 
     * @param response The gateway response from a test transaction.
     * @return null, if the response indicates the account is valid, or a string describing the error otherwise.
     */
    public String testAccountErrorForResponse( GatewayResponse response ) {
        // For a failed response the message is passed through unchanged, so the result is whatever
        // getErrorMessage returns.
        String errorMessage = null;
        if (!response.isSuccess()) {
            errorMessage = response.getErrorMessage();
        }
        return errorMessage;
    }
}
