/*
 * Describes the Bluefin gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers USD as the sole and default currency.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class BluefinGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new BluefinGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_BLUEFIN);
        // The test login is the constant held on BluefinGateway, paired here with a fixed access
        // key.
        settings.setLogin(BluefinGateway.BLUEFIN_TEST_ACCOUNT);
        settings.setPassword("test_api_access_key");
        settings.setTestMode(true);
        // The currency is taken from getDefaultCurrency, so test settings always carry USD.
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        return Arrays.asList(Money.USD);
    }

    @Override
    public Currency getDefaultCurrency() {
        return Money.USD;
    }
}
