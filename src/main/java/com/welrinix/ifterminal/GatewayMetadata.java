/*
 * Maps a gateway type string to a metadata object that knows how to build that gateway, supply
 * test settings and report its currencies. getMetadata is the single dispatch point; getGateway
 * and getTestGateway both go through it and then call createGateway, returning null and logging
 * when the type or settings cannot be resolved.
 */
package com.welrinix.ifterminal;

import java.util.Currency;
import java.util.List;

public abstract class GatewayMetadata {
    
    /**
     * Subclasses turn stored settings into a live Gateway; getTestGatewaySettings supplies the
     * settings that getTestGateway feeds back into createGateway.
     */
    public abstract Gateway createGateway(GatewaySettings settings);
    public abstract GatewaySettings getTestGatewaySettings();
    public abstract List<Currency> getSupportedCurrencies();
    public abstract Currency getDefaultCurrency();
    
    /**
     * Creates a new metadata object on every call. The constant is the receiver of equals, so a
     * null type falls through to the log and returns null; matching is case-sensitive, so "Stripe"
     * also yields null.
     */
    public static GatewayMetadata getMetadata(String gatewayType) {
        GatewayMetadata metadata = null;
        
        // Each of the 21 types in Gateway.SUPPORTED_GATEWAYS has a branch here; a new type must be
        // added in both places to be resolvable.
        if (Gateway.GATEWAY_TYPE_ACCEPTIVA.equals(gatewayType)) {
            metadata = new AcceptivaGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_AZNET.equals(gatewayType)) {
            metadata = new AuthorizeNetCNPGatewayMetadata();    
        } else if (Gateway.GATEWAY_TYPE_AZNET_CP.equals(gatewayType)) {
            metadata = new AuthorizeNetCPGatewayMetadata();    
        } else if (Gateway.GATEWAY_TYPE_BEANSTREAM.equals(gatewayType)) {
            metadata = new BeanstreamGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_BLUEFIN.equals(gatewayType)) {
            metadata = new BluefinGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_BLUEPAY.equals(gatewayType)) {
            metadata = new BluePayGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_BRAINTREE.equals(gatewayType)) {
            metadata = new BraintreeGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_ELEMENT.equals(gatewayType)) {
            metadata = new ElementExpressGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_FIRSTDATA.equals(gatewayType)) {
            metadata = new FirstDataGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_MERCHANTWARE.equals(gatewayType)) {
            metadata = new MerchantWareGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_NMI.equals(gatewayType)) {
            metadata = new NMIGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_PAYPAL.equals(gatewayType)) {
            metadata = new PaypalGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_PAYTRACE.equals(gatewayType)) {
            metadata = new PayTraceGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_PIN.equals(gatewayType)) {
            metadata = new PinGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_QUANTUM.equals(gatewayType)) {
            metadata = new QuantumGatewayMetadata();
        }  else if (Gateway.GATEWAY_TYPE_TRANSFIRST.equals(gatewayType)) {
            metadata = new TransFirstGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_TRANSXP.equals(gatewayType)) {
        	metadata = new TransExpressGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_SAGE.equals(gatewayType)) {
            metadata = new SageGatewayMetadata();
        } else if (Gateway.GATEWAY_TYPE_STRIPE.equals(gatewayType)) {
            metadata = new StripeGatewayMetadata();  
        } else if (Gateway.GATEWAY_TYPE_USAEPAY.equals(gatewayType)) {
            metadata = new USAePayGatewayMetadata();  
        } else if (Gateway.GATEWAY_TYPE_VERIFI.equals(gatewayType)) {
            metadata = new VerifiGatewayMetadata();  
        } else {
            Log.e("Unknown type %s for metadata", gatewayType);
        }
        
        return metadata;
    }
    
    public static Gateway getGateway(GatewaySettings settings) {
        Gateway gateway = null;
        
        if (settings != null) {
            // An unknown or null type from the settings is logged inside getMetadata, so this
            // method returns null without logging again.
            GatewayMetadata md = getMetadata(settings.getType());
            
            if (md != null) {
                gateway = md.createGateway(settings);
            }
        } else {
            Log.e("Settings provided for gateway was null.");
        }
        
        return gateway;
    }
    
    public static Gateway getTestGateway(String type) {
        Gateway gw = null;

        // A null or unknown type is logged by getMetadata as unknown, and the method then returns
        // null.
        GatewayMetadata md = getMetadata(type);

        if (md != null) {
            GatewaySettings testSettings = md.getTestGatewaySettings();
            // Whatever createGateway returns for the test settings is passed back unchanged.
            gw = md.createGateway(testSettings);
        }
    
        return gw;
    }
}
