/*
 * Describes the TransFirst gateway: it builds a TransFirstGateway from given settings and supplies
 * test-mode settings and its one currency, USD.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class TransFirstGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new TransFirstGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_TRANSFIRST);
        // The test login is read from TransFirstGateway.TEST_MERCHANT_ID rather than written here.
        settings.setLogin(TransFirstGateway.TEST_MERCHANT_ID);
        settings.setPassword("test_reg_key");
        settings.setTestMode(true);
        // Taken from getDefaultCurrency, so it matches the single supported currency.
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
