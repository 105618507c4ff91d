/*
 * Describes the NMI gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers five currencies with USD as the default. The class is not final.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public class NMIGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new NMIGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_NMI);
        // The test login and password are fixed strings. Only these two slots are filled.
        settings.setLogin("demo");
        settings.setPassword("password");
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
