/*
 * Describes the PayTrace gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers USD as the sole and default currency.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class PayTraceGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new PayTraceGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_PAYTRACE);
        settings.setLogin("demo123");
        settings.setPassword("demo123");
        settings.setTestMode(true);
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        return Arrays.asList(Money.USD);
    }

    @Override
    public Currency getDefaultCurrency() {
        // PayTraceGateway.getCurrency reads this value, so changing it changes the currency that
        // gateway reports.
        return Money.USD;
    }
}
