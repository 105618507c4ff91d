/*
 * Describes the Braintree gateway. It builds the gateway from settings and supplies a test-mode
 * configuration. It offers five currencies, with USD as the default.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class BraintreeGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new BraintreeGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_BRAINTREE);
        // The login is the sandbox merchant id constant on BraintreeGateway, and the two keys fill
        // password and password2.
        settings.setLogin(BraintreeGateway.SANDBOX_MERCHANT_ID);
        settings.setPassword("test_public_key");
        settings.setPassword2("test_private_key");
        settings.setTestMode(true);
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        // USD, CAD, AUD, EUR and GBP are listed in a fixed-size list. The default is the first
        // entry.
        return Arrays.asList(Money.USD, Money.CAD, Money.AUD, Money.EUR, Money.GBP);
    }

    @Override
    public Currency getDefaultCurrency() {
        return Money.USD;
    }
}
