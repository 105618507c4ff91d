/*
 * Describes the PayPal gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers five currencies with USD as the default.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class PaypalGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new PaypalGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_PAYPAL);
        settings.setLogin("test_api_username");
        settings.setPassword("test_api_password");
        // The user name, password and signature fill login, password and password2, and
        // PaypalGateway requires all three to be non-empty.
        settings.setPassword2("test_api_signature");
        settings.setTestMode(true);
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        // USD, CAD, AUD, EUR and GBP are returned in a fixed-size list.
        return Arrays.asList(Money.USD, Money.CAD, Money.AUD, Money.EUR, Money.GBP);
    }

    @Override
    public Currency getDefaultCurrency() {
        return Money.USD;
    }
}
