/*
 * Describes the USAePay gateway: it builds a USAePayGateway from given settings and supplies
 * test-mode settings and its one currency, USD.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class USAePayGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new USAePayGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_USAEPAY);
        // Fixed login and password values, paired with test mode turned on.
        settings.setLogin("SANDBOX_SOURCE_KEY_PLACEHOLDER");
        settings.setPassword("1234");
        settings.setTestMode(true);
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        // A fixed-size list holding only USD, the same currency getDefaultCurrency returns.
        return Arrays.asList(Money.USD);
    }

    @Override
    public Currency getDefaultCurrency() {
        return Money.USD;
    }
}
