/*
 * Describes the Pin gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers AUD and USD with AUD as the default.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class PinGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new PinGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_PIN);
        // Only the password slot is filled for testing, and the login stays unset.
        settings.setPassword("YOUR_PIN_TEST_API_KEY");
        settings.setTestMode(true);
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        // AUD is listed first and is also what getDefaultCurrency returns.
        return Arrays.asList(Money.AUD, Money.USD);
    }

    @Override
    public Currency getDefaultCurrency() {
        return Money.AUD;
    }
}
