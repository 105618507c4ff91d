/*
 * Describes the Beanstream gateway. It builds the gateway from settings, supplies a test-mode
 * configuration, and offers CAD alone, which is also the default.
 */
package com.welrinix.ifterminal;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public final class BeanstreamGatewayMetadata extends GatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new BeanstreamGateway(settings);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        GatewaySettings settings = new GatewaySettings();
        // Test setup fills three credential slots (login, password and password2) and takes CAD
        // from getDefaultCurrency.
        settings.setType(Gateway.GATEWAY_TYPE_BEANSTREAM);
        settings.setLogin("test_merchant_id");
        settings.setPassword("test_username");
        settings.setPassword2("test_password");
        settings.setTestMode(true);
        settings.setCurrency(getDefaultCurrency());
        return settings;
    }

    @Override
    public List<Currency> getSupportedCurrencies() {
        // Arrays.asList returns a fixed-size list, so adding or removing entries throws
        // UnsupportedOperationException.
        return Arrays.asList(Money.CAD);
    }

    @Override
    public Currency getDefaultCurrency() {
        return Money.CAD;
    }
}
