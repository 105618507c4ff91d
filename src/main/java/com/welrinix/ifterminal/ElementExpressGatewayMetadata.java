/*
 * Describes the Element Express gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers USD as the sole and default currency.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class ElementExpressGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new ElementExpressGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_ELEMENT);
        // Test setup uses four credential slots. The login and password3 come from constants on
        // ElementExpressGateway, and the token and acceptor id fill password and password2.
        settings.setLogin(ElementExpressGateway.IF_TEST_ACCOUNT_ID);
        settings.setPassword("test_account_token");
        settings.setPassword2("test_acceptor_id");
        settings.setPassword3(ElementExpressGateway.DEFAULT_TICKET_NO);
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
