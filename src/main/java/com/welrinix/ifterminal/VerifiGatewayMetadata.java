/*
 * Reuses the NMI test gateway settings and changes only the gateway type, to Verifi.
 */
package com.welrinix.ifterminal;

public final class VerifiGatewayMetadata extends NMIGatewayMetadata {
	@Override
	public GatewaySettings getTestGatewaySettings() {
		GatewaySettings settings = super.getTestGatewaySettings();
		settings.setType(Gateway.GATEWAY_TYPE_VERIFI);		
		return settings;
	}
}
