/*
 * Describes the Acceptiva gateway to the terminal. It builds the gateway from saved settings,
 * supplies a ready test-mode configuration, and offers USD as both the only currency and the
 * default.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class AcceptivaGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new AcceptivaGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        // The test login and password are fixed values, and the currency comes from
        // getDefaultCurrency, so the two always agree.
        settings.setType(Gateway.GATEWAY_TYPE_ACCEPTIVA);
        settings.setLogin("DEVELOPER_LOGIN_1");
        settings.setPassword("test_merchant_account_code");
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
        return Money.USD;
    }
}
