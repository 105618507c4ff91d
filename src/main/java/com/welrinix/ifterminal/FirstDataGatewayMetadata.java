/*
 * Describes the First Data gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers USD and CAD with USD as the default.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class FirstDataGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new FirstDataGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_FIRSTDATA);
        // The test login is the gateway id constant held on FirstDataGateway.
        settings.setLogin(FirstDataGateway.TEST_GATEWAY_ID);
        settings.setPassword("test_password");
        settings.setTestMode(true);
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        // The list is fixed-size. CAD is accepted, but test settings always get USD through
        // getDefaultCurrency.
        return Arrays.asList(Money.USD, Money.CAD);
    }

    @Override
    public Currency getDefaultCurrency() {
        return Money.USD;
    }
}
