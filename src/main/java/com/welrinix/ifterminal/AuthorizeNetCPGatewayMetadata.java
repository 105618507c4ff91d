package com.welrinix.ifterminal;

/**
 * Authorize.Net in card-present mode: the card-not-present metadata with the other mode.
 */
public final class AuthorizeNetCPGatewayMetadata extends AuthorizeNetCNPGatewayMetadata {

    @Override
    public Gateway createGateway(GatewaySettings settings) {
        return new AuthorizeNetGateway(settings, true);
    }

    @Override
    public GatewaySettings getTestGatewaySettings() {
        // Keeps this class's credentials, test mode and currency, replacing only the type with the
        // card-present one.
        GatewaySettings settings = super.getTestGatewaySettings();
        settings.setType(Gateway.GATEWAY_TYPE_AZNET_CP);
        return settings;
    }
}
