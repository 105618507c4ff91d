/*
 * Describes Authorize.Net card-not-present to the terminal: it builds the gateway, gives a
 * test-mode configuration and offers USD alone as the default. The class is not final, and
 * AuthorizeNetCPGatewayMetadata inherits its currency methods and test values.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public class AuthorizeNetCNPGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        // The false flag is the one argument AuthorizeNetCPGatewayMetadata changes, by passing
        // true.
        return new AuthorizeNetGateway(settings, false);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_AZNET);
        settings.setLogin("YOUR_TEST_LOGIN_ID_1");
        settings.setPassword("test_transaction_key");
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
