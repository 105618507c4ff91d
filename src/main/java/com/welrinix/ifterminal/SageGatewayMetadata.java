/*
 * Describes the Sage gateway: it builds a SageGateway from given settings and supplies test-mode
 * settings and the currencies on offer.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class SageGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new SageGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_SAGE);
        settings.setLogin("test_merchant_id");
        settings.setPassword("test_merchant_key");
        settings.setTestMode(true);
        // The currency comes from getDefaultCurrency, so test settings follow any change to the
        // default.
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        // A fixed-size list, so adding to it throws.
        return Arrays.asList(Money.USD);
    }

    @Override
    public Currency getDefaultCurrency() {
        return Money.USD;
    }
}
