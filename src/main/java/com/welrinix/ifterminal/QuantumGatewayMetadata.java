/*
 * Describes the Quantum gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers USD as the sole and default currency.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class QuantumGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new QuantumGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_QUANTUM);
        // The test login and restrict key fill login and password.
        settings.setLogin("test_gateway_login");
        settings.setPassword("test_restrict_key");
        settings.setTestMode(true);
        // The currency comes from getDefaultCurrency, so it is always USD here.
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
