/*
 * Describes the MerchantWare gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers USD as the sole and default currency.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class MerchantWareGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new MerchantWareGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_MERCHANTWARE);
        // The test login is the merchant name constant on MerchantWareGateway. The site id and key
        // fill password and password2.
        settings.setLogin(MerchantWareGateway.TEST_MERCHANT_NAME);
        settings.setPassword("test_site_id");
        settings.setPassword2("test_key");
        settings.setTestMode(true);
        // The currency comes from getDefaultCurrency, so test settings always carry USD.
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
