/*
 * Holds the credentials and options for one payment gateway, filled either field by field through
 * the setters or in one step from Preferences. isComplete then judges whether enough of them are
 * set for the chosen gateway type. Setters store values unchecked and getters return them as
 * stored.
 */
package com.welrinix.ifterminal;

import java.util.Currency;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class GatewaySettings {

    String  		            _type;
    String  				    _login;
    String  				    _password;
    String  				    _password2;
    String  				    _password3;
    String  				    _deviceName;
    boolean 				    _testMode;
    Currency                    _currency;

    /**
     * Leaves every string and the currency null and test mode false, so isComplete returns false
     * until a type and credentials are set.
     */
    public GatewaySettings() {
    }

    public GatewaySettings(Preferences prefs) {
        Validate.notNull(prefs);
        _type = prefs.getGatewayType();
        _login = prefs.getGatewayLogin();
        _password = prefs.getGatewayPassword();
        _password2 = prefs.getGatewayPassword2();
        _password3 = prefs.getGatewayPassword3();
        _deviceName = prefs.getDeviceName();
        _testMode = prefs.getTestMode();
        // Currency.getInstance accepts only an ISO 4217 code. A null stored code throws
        // NullPointerException and an unknown one throws IllegalArgumentException, so construction
        // fails rather than leaving the currency unset.
        _currency = Currency.getInstance(prefs.getGatewayCurrency());
    }

    public Currency getCurrency() {
        return _currency;
    }

    public void setCurrency(Currency currency) {
        _currency = currency;
    }

    public String getDeviceName() {
        return _deviceName;
    }

    public void setDeviceName(String deviceName) {
        _deviceName = deviceName;
    }

    public String getLogin() {
        return _login;
    }

    public void setLogin(String login) {
        _login = login;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getPassword2() {
        return _password2;
    }

    public void setPassword2(String password2) {
        _password2 = password2;
    }

    public String getPassword3() {
        return _password3;
    }

    public void setPassword3(String password3) {
        _password3 = password3;
    }

    public boolean getTestMode() {
        return _testMode;
    }

    public void setTestMode(boolean testMode) {
        _testMode = testMode;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    /**
     * Returns false for a null or unsupported type. StringUtils.isEmpty treats null and "" alike
     * throughout. PIN and Stripe need only a non-empty password. Every other supported type needs
     * login and password, plus password2 or password3 when the type is in the matching list. For
     * example, a type in GATEWAYS_REQUIRING_PASSWORD2 with login and password set but password2
     * empty yields false.
     */
    public boolean isComplete() {
        boolean complete = false;
        if (_type != null && Gateway.SUPPORTED_GATEWAYS.contains(_type)) {
            if (Gateway.GATEWAY_TYPE_PIN.equals(_type) || Gateway.GATEWAY_TYPE_STRIPE.equals(_type)) {
                complete = (!StringUtils.isEmpty(_password));
            } else {
                complete = (!StringUtils.isEmpty(_login) && !StringUtils.isEmpty(_password));
                if (Gateway.GATEWAYS_REQUIRING_PASSWORD2.contains(_type)) {
                    complete = complete && !StringUtils.isEmpty(_password2);
                }
                if (Gateway.GATEWAYS_REQUIRING_PASSWORD3.contains(_type)) {
                    complete = complete && !StringUtils.isEmpty(_password3);
                }
            }
        }
        return complete;
    }
}
