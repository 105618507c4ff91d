/*
 * Client for a remote form-based HTTP API. Each request method builds a FormData, posts it through
 * a FormDataAPITask to a named endpoint, and reports the outcome to an optional
 * AsyncTaskCompleteListener from the task's onPostExecute override. Every request carries the app
 * identity from addBasicParams. All but the first-run startup "hello" also carry the stored IDs
 * from addDeviceParams. Setup and startup responses are copied into the shared SwipePreferences by
 * applySetupParams, and later calls read those values back. Gateway names are translated between
 * the server's spelling and the app's internal spelling through two fixed maps.
 */
package com.belmenia;

import android.text.TextUtils;

import com.welrinix.ifterminal.FormData;
import com.welrinix.ifterminal.Log;
import com.welrinix.ifterminal.Money;
import com.welrinix.ifterminal.Preferences;
import com.welrinix.ifterminal.TerminalApplication;
import com.welrinix.ifterminal.TransactionLogEntry;
import com.welrinix.ifterminal.TransactionLogOpenHelper;
import com.welrinix.ifterminal.Utils;
import com.welrinix.ifterminal.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only state is the preference store. A shared instance is reached through getInstance, but
 * the public constructor also allows separate instances over other stores.
 */
final class BelmeNiaAPI {

    /**
     * Path segments for in-app pages; getURL appends one of them to BASE and then adds the device
     * and app query parameters.
     */
    final class InappURL {
        final static String BASE = "http://vendor-portal.example/inapp/";
        final static String GUIDE = "guide";
        final static String PRIVACY = "privacy";
        final static String ACCOUNT = "account";
        final static String FEEDBACK = "feedback";
        final static String SUPPORT = "support";
        final static String SALES = "sales";
        final static String SWIPER = "swiper";
    }
    
    /**
     * Maps gateway names as the server sends them to the app's internal gateway type names;
     * applySetupParams lowercases names before looking them up here. A name missing from this map
     * is treated as unsupported. For example, authnet becomes authorize_net.
     */
    static final HashMap<String, String> s_gatewayMap = new HashMap<String, String>() {{
        put("acceptiva", "acceptiva");
        put("authnet",   "authorize_net");
        put("authnetcp", "authorize_net_cp");
        put("beanstream","beanstream");
        put("bluefin",   "bluefin");
        put("bluepay",   "bluepay");
        put("braintree", "braintree");
        put("element",   "element");
        put("firstdata", "firstdata");
        put("mware",     "merchantware");
        put("nmi",       "nmi");
        put("paypal",    "paypal");
        put("paytrace",  "paytrace");
        put("pin",       "pin");
        put("quantum",   "quantum");
        put("sage",      "sage");
        put("stripe",    "stripe");
        put("transfirst","transfirst");
        put("transxp",   "transxp");
        put("usaepay",   "usa_epay");
        put("verifi",    "verifi");
    }};
    /**
     * Inverse of s_gatewayMap, used when the stored internal gateway type is sent back to the
     * server. The two maps must stay in step, because an internal name missing here is sent as
     * null.
     */
    static final HashMap<String, String> s_gatewayMapReverse = new HashMap<String, String>() {{
        put("acceptiva",       "acceptiva");
        put("authorize_net",   "authnet");
        put("authorize_net_cp","authnetcp");
        put("beanstream",      "beanstream");
        put("bluefin",         "bluefin");
        put("bluepay",         "bluepay");
        put("braintree",       "braintree");
        put("element",         "element");
        put("firstdata",       "firstdata");
        put("merchantware",    "mware");
        put("nmi",             "nmi");
        put("paypal",          "paypal");
        put("paytrace",        "paytrace");
        put("pin",             "pin");
        put("quantum",         "quantum");
        put("sage",            "sage");
        put("stripe",          "stripe");
        put("transfirst",      "transfirst");
        put("transxp",         "transxp");
        put("usa_epay",        "usaepay");
        put("verifi",          "verifi");
    }};
    
    /**
     * Created by getInstance and null until its first call.
     */
    static BelmeNiaAPI s_instance;
    
    /**
     * Builds the instance on first use from the application's preferences. Those must be a
     * SwipePreferences, or the cast throws ClassCastException. Later calls return the same object.
     */
    static BelmeNiaAPI getInstance() {
        if (s_instance == null) {
            s_instance = new BelmeNiaAPI((SwipePreferences)TerminalApplication.getInstance().getPrefs());
        }
        return s_instance;
    }
    
    /**
     * Store shared by every method: requests read identity and gateway values from it, and
     * applySetupParams and lookupGateway write to it. The setup paths refresh it before use and
     * save it after writing.
     */
    SwipePreferences _prefs;
    
    /**
     * Validate.notNull throws NullPointerException for a null store, so construction fails at once
     * instead of at the first request.
     */
    public BelmeNiaAPI(SwipePreferences prefs) { _prefs = Validate.notNull(prefs); }

    /**
     * Joins BASE, the endpoint segment, the stored device ID (an empty string when none) and the
     * app info query string. For endpoint GUIDE and device ID D1, the result is BASE followed by
     * guide?deviceid=D1& and then that query string.
     */
    public String getURL(String endpoint) {
        return String.format("%s%s?deviceid=%s&%s",
                             InappURL.BASE,
                             endpoint,
                             StringUtils.defaultString(_prefs.getDeviceID()),
                             new SwipeAppInfo().toQueryString());
    }
    
    /**
     * App identity fields (name, version, device model, udid) that every request in this class
     * sends, including the first-run hello.
     */
    void addBasicParams(FormData data) {
        SwipeAppInfo appInfo = new SwipeAppInfo();
        data.addPair("app", Utils.getAppName());
        data.addPair("appversion", appInfo.appVersion());
        data.addPair("device", appInfo.deviceModel());
        data.addPair("udid", appInfo.udid());
    }
    
    /**
     * Identifiers and verify code obtained from setup. A missing value is sent as an empty string,
     * not omitted.
     */
    void addDeviceParams(FormData data) {
        data.addPair("appid", StringUtils.defaultString(_prefs.getAppID()));
        data.addPair("deviceid", StringUtils.defaultString(_prefs.getDeviceID()));
        data.addPair("verifycode", StringUtils.defaultString(_prefs.getVerifyCode()));
    }

    /**
     * Copies a setup or startup response into the preferences. Most fields overwrite the stored
     * value only when they are present and non-empty, so a partial response keeps earlier
     * settings. The store is refreshed first so the writes land on current values, and nothing
     * persists until the single save at the end.
     */
    void applySetupParams(Map<String, String> response) {
        _prefs.refresh();
        
        // setup state
        String kill = response.get("kill");
        // Any non-empty kill value replaces the kill message, button and link, storing null for
        // empty ones. Only hard or false change the killed flag; any other value leaves the flag
        // as it was.
        if (!StringUtils.isEmpty(kill)) {
            if (kill.equals("hard")) {
                _prefs.setKilled(true);
            } else if (kill.equals("false")) {
                _prefs.setKilled(false);
            }
            String string = response.get("kill_message");
            _prefs.setKillMessage(StringUtils.isEmpty(string) ? null : string);
            string = response.get("kill_button");
            _prefs.setKillButton(StringUtils.isEmpty(string) ? null : string);
            string = response.get("kill_link");
            _prefs.setKillLink(StringUtils.isEmpty(string) ? null : string);
        }
        
        String string = response.get("alert_message");
        // Alert button and link are only touched when an alert message is present, and in that
        // case empty ones are cleared to null.
        if (!StringUtils.isEmpty(string)) {
            _prefs.setAlertMessage(string);
            string = response.get("alert_button");
            _prefs.setAlertButton(StringUtils.isEmpty(string) ? null : string);
            string = response.get("alert_link");
            _prefs.setAlertLink(StringUtils.isEmpty(string) ? null : string);
        }

        string = response.get("appid");
        if (!StringUtils.isEmpty(string)) {
            _prefs.setAppID(string);
        }
        string = response.get("deviceid");
        if (!StringUtils.isEmpty(string)) {
            _prefs.setDeviceID(string);
        }
        string = response.get("setupcode");
        if (!StringUtils.isEmpty(string)) {
            _prefs.setSetupCode(string);
        }
        string = response.get("verifycode");
        if (!StringUtils.isEmpty(string)) {
            _prefs.setVerifyCode(string);
        }
        string = response.get("processimage");
        if (!StringUtils.isEmpty(string)) {
            _prefs.setProcessImage(string);
        }
        string = response.get("splashimage");
        if (!StringUtils.isEmpty(string)) {
            _prefs.setSplashImage(string);
        }
        // Unlocking also resets the supported gateway list to the defaults. Any value other than
        // true or false leaves both the lock and the list unchanged.
        string = response.get("lockgateway");
        if (!StringUtils.isEmpty(string)) {
            if (string.equals("true")) {
                _prefs.setLockGateway(true);
            } else if (string.equals("false")) {
                _prefs.setLockGateway(false);
                _prefs.setSupportedGateways(Preferences.Defaults.SUPPORTED_GATEWAYS);
            }
        }
        
        // supported gateways
        string = response.get("gateway_list");
        // The list is applied only while gateways are locked, and that lock may have been set by
        // this response or an earlier one. Names are lowercased with the root locale and unknown
        // ones are dropped, so Stripe,NMI,foo becomes [stripe, nmi]. A list of only unknown names
        // stores an empty list.
        if (_prefs.getLockGateway() && !StringUtils.isEmpty(string)) {
            String[] gateways = TextUtils.split(string, ",");
            List<String> supportedGateways = new ArrayList<String>();
            for (String gateway : gateways) {
                String internalName = s_gatewayMap.get(gateway.toLowerCase(Utils.rootLocale()));
                if (internalName != null) {
                    supportedGateways.add(internalName);
                }
            }
            _prefs.setSupportedGateways(supportedGateways);
        }
        
        // Unlike the fields above, both phone numbers are written unconditionally. A response
        // without them therefore stores null, since Map.get returns null for a missing key.
        string = response.get("support_phone");
        _prefs.setSupportPhone(string);
        
        string = response.get("sales_phone");
        _prefs.setSalesPhone(string);
        
        // gateway settings
        string = response.get("gateway");
        if (!StringUtils.isEmpty(string)) {
            String internalName = s_gatewayMap.get(string.toLowerCase(Utils.rootLocale()));
            if (internalName != null) {
                // While the enable_transaction_express boolean resource is off, a transxp gateway
                // falls back to transfirst, and the response's credentials and currency are
                // ignored.
                if (internalName.equals("transxp") && !Utils.getBool(R.bool.enable_transaction_express)) {
                    _prefs.setGatewayType("transfirst");
                } else {
                    _prefs.setGatewayType(internalName);
                    // Empty credentials count as absent. If at least one credential is present,
                    // all three are written, so absent ones are cleared. For example, apilogin u
                    // with an empty apipass and no apikey stores login u and null for both
                    // passwords. If none is present, the stored credentials stay.
                    String gatewaylogin = StringUtils.defaultIfEmpty(response.get("apilogin"), null);
                    String gatewaypass  = StringUtils.defaultIfEmpty(response.get("apipass"),  null);
                    String gatewaykey   = StringUtils.defaultIfEmpty(response.get("apikey"),   null);
                    string = response.get("currency");
                    if (gatewaylogin != null || gatewaypass != null || gatewaykey != null) {
                        _prefs.setGatewayLogin(gatewaylogin);
                        _prefs.setGatewayPassword(gatewaypass);
                        _prefs.setGatewayPassword2(gatewaykey);
                    }
                    if (!StringUtils.isEmpty(string)) {
                        _prefs.setGatewayCurrency(string);
                    }
                }
            }
        }
        
        string = response.get("company");
        if (!StringUtils.isEmpty(string)) {
            _prefs.setMerchantName(string);
        }
        
        _prefs.save();
    }

    /**
     * Turns a setup-endpoint response into an error or null. A null map means no response. Status
     * error yields the server message, or a default text when that message is empty. Any other
     * status, including none, counts as success.
     */
    Exception getSetupError(Map<String, String> response) {
        if (response == null) {
            return new Exception("No response from server");
        } else {
            String status = response.get("status");
            return "error".equals(status) ? new Exception(StringUtils.defaultIfEmpty(response.get("message"), "Unknown error from server")) : null;
        }
    }
    
    /**
     * Shared setup-code lookup: sends the identity, the action and the code to the lookup
     * endpoint. The raw result map goes to the listener, and the preferences are not touched. A
     * task error takes precedence over the result, and with a null listener the outcome is
     * dropped.
     */
    void lookup(String action, final String setupcode, final AsyncTaskCompleteListener<Map<String, String>> listener) {
        final FormData data = new FormData();
        addBasicParams(data);
        addDeviceParams(data);
        data.addPair("action", action);
        data.addPair("setupcode", setupcode);
        
        new FormDataAPITask("lookup", data) {
            @Override
            protected void onPostExecute(Void result) {
                if (getError() != null && listener != null) {
                    listener.failedWithError(getError());
                } else if (listener != null) {
                    listener.finishedWithData(getResult());
                }
            };
        }.execute();
    }

    public void lookupEula(String setupcode, final AsyncTaskCompleteListener<Map<String, String>> listener) {
        lookup("EULA", setupcode, listener);
    }

    /**
     * Fetches the server's gateway settings. On success it writes them into the preferences before
     * calling the listener.
     */
    public void lookupGateway(final AsyncTaskCompleteListener<Map<String, String>> listener) {
        final FormData data = new FormData();
        addBasicParams(data);
        addDeviceParams(data);
        data.addPair("action", "SECUREGATEWAYLOOKUP");
        
        new FormDataAPITask("lookup", data) {
            @Override
            protected void onPostExecute(Void result) {
                // Errors are checked in order and the first one wins: the task's own error, then a
                // non-empty error field in the result, then a gateway unknown to s_gatewayMap or
                // transxp while it is disabled.
                Exception error = getError();
                
                if (error == null) {
                    String errorJSON = StringUtils.defaultIfEmpty(getResult().get("error"), null);
                    if (errorJSON != null) {
                        error = new Exception(errorJSON);
                    }
                }
                
                String gatewayName = null;
                if (error == null) {
                    gatewayName = s_gatewayMap.get(getResult().get("gateway"));
                    if (gatewayName == null || (gatewayName.equals("transxp") && !Utils.getBool(R.bool.enable_transaction_express))) {
                        error =  new Exception(Utils.getString(R.string.unsupported_gateway_message));
                    }
                }
                
                if (error != null) {
                    if (listener != null) listener.failedWithError(error);
                } else {
                    // Unlike applySetupParams, the credentials are written as received, so a
                    // missing field stores null. Currency is kept when the response has none.
                    _prefs.refresh();
                    _prefs.setGatewayType(gatewayName);
                    _prefs.setGatewayLogin(getResult().get("gateway_login"));
                    _prefs.setGatewayPassword(getResult().get("gateway_pass"));
                    _prefs.setGatewayPassword2(getResult().get("gateway_key"));
                    if (! StringUtils.isEmpty(getResult().get("currency"))) {
                        _prefs.setGatewayCurrency(getResult().get("currency"));
                    }
                    _prefs.save();
                    if (listener != null) listener.finishedWithData(getResult());
                }
            };
        }.execute();
    }

    public void lookupSetupCode(String setupcode, final AsyncTaskCompleteListener<Map<String, String>> listener) {
        lookup("SETUPCODELOOKUP", setupcode, listener);
    }
    
    /**
     * Sends the stored gateway type and credentials to the server. The type is translated through
     * s_gatewayMapReverse, so an internal name absent there goes out as null. The listener
     * receives the raw response text from getResponseData, not a parsed map.
     */
    public void gatewaySetup(final AsyncTaskCompleteListener<String> listener) {
        final FormData data = new FormData();
        addBasicParams(data);
        addDeviceParams(data);
        
        // Refreshing first means the values sent are the latest persisted ones, for example right
        // after lookupGateway or setup saved new credentials.
        _prefs.refresh();
        String gateway = BelmeNiaAPI.s_gatewayMapReverse.get(_prefs.getGatewayType());
        data.addPair("gateway", gateway);
        data.addPair("securefield1", _prefs.getGatewayLogin());
        data.addPair("securefield2", _prefs.getGatewayPassword());
        data.addPair("securefield3", _prefs.getGatewayPassword2());
        data.addPair("currency", _prefs.getGatewayCurrency());
    
        FormDataAPITask task = new FormDataAPITask("gatewaysetup", data, false) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Exception error = getError();
                if (error != null) {
                    Log.d("Error from gatewaysetup: %s", error.toString());
                    if (listener != null) {
                        listener.failedWithError(error);
                    }
                } else {
                    if (listener != null) {
                        listener.finishedWithData(getResponseData());
                    }
                }
            };
        };
        task.execute();
    }

    /**
     * Asks the process endpoint to void the transaction when no refund amount is given, and
     * otherwise to refund that amount. Non-null id and transid values must be Strings, or the cast
     * throws before any request is made.
     */
    public void refundOrVoid(Map transaction, String refundAmount, final AsyncTaskCompleteListener<Map<String, String>> listener) {
        final FormData data = new FormData();
        addBasicParams(data);
        addDeviceParams(data);
        data.addPair("format", "formdata");
        if (StringUtils.isEmpty(refundAmount)) {
            data.addPair("action", "void");
        } else {
            data.addPair("action", "refund");
            data.addPair("amount", refundAmount);
        }
        data.addPair("id", (String)transaction.get("id"));
        data.addPair("transid", (String)transaction.get("transid"));
        FormDataAPITask task = new FormDataAPITask("process", data) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Exception error = getError();
                Map<String, String> resultData = getResult();
                
                // A reply fails when the task failed, the result is null or empty, it has a
                // non-empty error field, or its result field equals error. Only the error field
                // supplies a server message; the other cases use fixed texts.
                if (error == null) {
                    if (resultData == null || resultData.isEmpty()) {
                        error = new Exception("No response from server");
                    } else {
                        if (!StringUtils.isEmpty(resultData.get("error"))) {
                            error = new Exception(resultData.get("error"));
                        } else {
                            if ("error".equals(resultData.get("result"))) {
                                error = new Exception("Unknown error");
                            }
                        }
                    }
                }
                
                if (error != null) {
                    Log.d("Error from process: %s", error.toString());
                    if (listener != null) {
                        listener.failedWithError(error);
                    }
                } else {
                    if (listener != null) {
                        listener.finishedWithData(resultData);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the product list as JSON from the data endpoint and passes it to the listener as an
     * ArrayList built by WebUtils.jsonToArray.
     */
    public void productList(final AsyncTaskCompleteListener<ArrayList> listener) {
        final FormData data = new FormData();
        addBasicParams(data);
        addDeviceParams(data);
        data.addPair("type", "product_list");
        data.addPair("format", "json");
        
        FormDataAPITask task = new FormDataAPITask("data", data, false) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getError() != null) {
                    Log.d("Error from product_list: %s", getError().toString());
                    if (listener != null) {
                        listener.failedWithError(getError());
                    }
                } else {
                    // Parsing happens only when a listener is set. A body that is not a JSON array
                    // is passed to failedWithError as the JSONException.
                    try {
                        if (listener != null) {
                            listener.finishedWithData(WebUtils.jsonToArray(new JSONArray(getResponseData())));
                        }
                    } catch (JSONException e) {
                        Log.d("JSON error from product_list: %s", e.toString());
                        if (listener != null) {
                            listener.failedWithError(e);
                        }
                    }
                }
            };
        };
        task.execute();
    }
    
    /**
     * Runs setup with a setup code, sending the caller's setupParams along with the identity
     * fields. On success the response is applied to the preferences before the listener runs, so
     * the listener already sees the stored values.
     */
    public void setup(Map<String, String> setupParams, String setupcode, final AsyncTaskCompleteListener<Map<String, String>> listener) {
        // The caller's params seed the form, and the standard pairs are added after them.
        final FormData data = new FormData(setupParams);
        addBasicParams(data);
        addDeviceParams(data);
        data.addPair("action", "setup");
        data.addPair("setupcode", setupcode);
    
        FormDataAPITask task = new FormDataAPITask("setup", data) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Exception error = getError();
                // A transport success can still carry a server error in its status field, so
                // getSetupError checks for that before anything is applied.
                if (error == null) {
                    error = getSetupError(getResult());
                }
                if (error != null) {
                    Log.d("Error from setup: %s", error.toString());
                    if (listener != null) {
                        listener.failedWithError(error);
                    }
                } else {
                    applySetupParams(getResult());
                    if (listener != null) {
                        listener.finishedWithData(getResult());
                    }
                }
            };
        };
        task.execute();
    }

    /**
     * Sends hello or startup to the setup endpoint and applies the returned settings the same way
     * setup does.
     */
    public void startup(final AsyncTaskCompleteListener<Map<String, String>> listener) {
        _prefs.refresh();
        
        final FormData data = new FormData();
        addBasicParams(data);
        // The refresh above ensures a just-saved app ID is seen. Once an app ID exists, the device
        // params are added and the action becomes startup.
        if (_prefs.getAppID() == null) {
            // first setup, we don't have any customer parameters yet
            data.addPair("action", "hello");
        } else {
            addDeviceParams(data);
            data.addPair("action", "startup");
        }
        
        FormDataAPITask task = new FormDataAPITask("setup", data) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Exception error = getError();
                if (error == null) {
                    error = getSetupError(getResult());
                }
                if (error != null) {
                    Log.d("Error from startup: %s", error.toString());
                    if (listener != null) {
                        listener.failedWithError(error);
                    }
                } else {
                    applySetupParams(getResult());
                    if (listener != null) {
                        listener.finishedWithData(getResult());
                    }
                }
            };
        };
        task.execute();
    }

    /**
     * Reports an approved, captured transaction to the transaction endpoint and gives the listener
     * the server's sync_id as a string. Entries that are not approved or have no captured amount
     * return early, without a request or a listener call.
     */
    public void transaction(TransactionLogEntry transaction, final AsyncTaskCompleteListener<String> listener) {
        if (!transaction.getApproved() || transaction.getCapturedAmount() == null) {
            return;
        }
        final FormData data = new FormData();
        addBasicParams(data);
        addDeviceParams(data);
    
        // Tip and tax fall back to 0.00 when absent, while an absent tax rate is sent as an empty
        // string.
        String tip = "0.00";
        Money tipAmount = transaction.getTipAmount();
        if (tipAmount != null) {
             //for params "tipamt", don't include symbol or commas. just numbers and a "."
            tip = tipAmount.formattedAmountBare();
        }
        
        String tax = "0.00";
        Money taxAmount = transaction.getTaxAmount();
        if (taxAmount != null) {
             //for params "tax", don't include symbol or commas. just numbers and a "."
            tax = taxAmount.formattedAmountBare();
        }
        
        String taxRate = "";
        if (transaction.getTaxRate() != null) {
            taxRate = Money.TAX_RATE_FORMATTER.format(transaction.getTaxRate());
        }
        
        data.addPair("action", "NOTIFY");
        data.addPair("error", transaction.getApproved() ? "Success" : "Declined");
        // The stored internal gateway type goes out under the server's name from
        // s_gatewayMapReverse.
        data.addPair("gateway", BelmeNiaAPI.s_gatewayMapReverse.get(_prefs.getGatewayType()));
        data.addPair("mode", "live");
        data.addPair("amt", transaction.getCapturedAmount().formattedAmountBare());   
        data.addPair("street", StringUtils.defaultString(transaction.getAddress()));
        data.addPair("street2", "");
        data.addPair("city", StringUtils.defaultString(transaction.getCity()));
        data.addPair("state", StringUtils.defaultString(transaction.getState()));
        data.addPair("country", StringUtils.defaultString(transaction.getCountry()));
        data.addPair("email", StringUtils.defaultString(transaction.getEmail()));
        data.addPair("name", StringUtils.defaultString(transaction.getName()));
        data.addPair("zip", StringUtils.defaultString(transaction.getZip()));
        data.addPair("goods", StringUtils.defaultString(transaction.getDescription()));
        data.addPair("lastfour", StringUtils.defaultString(transaction.getCardLastFour()));
        data.addPair("transid", StringUtils.defaultString(transaction.getGatewayTransactionId()));
        data.addPair("authcode", StringUtils.defaultString(transaction.getAuthorizationCode()));
        data.addPair("company", StringUtils.defaultString(transaction.getCompany()));
        data.addPair("cctype", StringUtils.defaultString(transaction.getCardType()));
        data.addPair("tax_rate", taxRate);
        data.addPair("tax", tax);
        data.addPair("tipamt", tip);
        data.addPair("signature", StringUtils.defaultString(transaction.getSignatureDataAsString()));
        data.addPair("gatewaydebug", "");
        data.addPair("phone", StringUtils.defaultString(transaction.getPhone()));
        data.addPair("customerNum", StringUtils.defaultString(transaction.getCustomerNumber()));
        data.addPair("invoiceNum", StringUtils.defaultString(transaction.getInvoiceNumber()));
        data.addPair("poNum", StringUtils.defaultString(transaction.getPONumber()));
    
        // The gateway login is sent as mid. The currency code comes from the captured amount, not
        // from the stored gateway currency.
        data.addPair("mid", _prefs.getGatewayLogin());
        data.addPair("currency", transaction.getCapturedAmount().getCurrency().getCurrencyCode());
        data.addPair("swiped", transaction.getSwiped() ? "1" : "0");
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %f prints
        // six decimals, so 51.5 becomes 51.500000.
        data.addPair("lat", String.format(Locale.US, "%f", transaction.getGpsLatitude()));
        data.addPair("lon", String.format(Locale.US, "%f", transaction.getGpsLongitude()));
        data.addPair("alt", String.format(Locale.US, "%f", transaction.getGpsAltitude()));
        data.addPair("format", "json");
        // The timestamp pair is left out entirely when the entry has no capture time.
        if (transaction.getCapturedTimestamp() != null) {
            String timestamp = TransactionLogOpenHelper.SQL_DATE_FORMAT.format(transaction.getCapturedTimestamp());
            data.addPair("timestamp", timestamp);
        }
    
        FormDataAPITask task = new FormDataAPITask("transaction", data, false) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getError() != null) {
                    Log.d("Error from transaction sync: %s", getError().toString());
                    if (listener != null) {
                        listener.failedWithError(getError());
                    }
                } else {
                    try {
                        String responseData = getResponseData();
                        // The body must be a JSON object containing sync_id. A null body, a
                        // missing sync_id or unparsable JSON each reach failedWithError.
                        if (responseData == null) {
                            Log.d("received null response");
                            if (listener != null) {
                                listener.failedWithError(new Exception("received null response"));
                            }
                        } else {
                            Map<?, ?> responses = WebUtils.jsonToMap(new JSONObject(responseData));
                            Object syncId = responses.get("sync_id");
                            if (syncId == null) {
                                Log.d("JSON Response didn't include a sync_id: %s", responseData);
                                if (listener != null) {
                                    listener.failedWithError(new Exception("JSON Response didn't include a sync_id"));
                                }
                            } else {
                                Log.d("sync id:%s", syncId);
                                if (listener != null) {
                                    listener.finishedWithData(syncId.toString());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("JSON error from transaction sync: %s", e.toString());
                        if (listener != null) {
                            listener.failedWithError(e);
                        }
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Same flow as productList with type transaction_list: the JSON array body becomes an
     * ArrayList for the listener, and a parse failure is passed on as the JSONException.
     */
    public void transactionList(final AsyncTaskCompleteListener<ArrayList> listener) {
        final FormData data = new FormData();
        addBasicParams(data);
        addDeviceParams(data);
        data.addPair("type", "transaction_list");
        data.addPair("format", "json");

        FormDataAPITask task = new FormDataAPITask("data", data, false) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getError() != null) {
                    Log.d("Error from transaction_list: %s", getError().toString());
                    if (listener != null) {
                        listener.failedWithError(getError());
                    }
                } else {
                    try {
                        if (listener != null) {
                            listener.finishedWithData(WebUtils.jsonToArray(new JSONArray(getResponseData())));
                        }
                    } catch (JSONException e) {
                        Log.d("JSON error from transaction_list: %s", e.toString());
                        if (listener != null) {
                            listener.failedWithError(e);
                        }
                    }
                }
            };
        };
        task.execute();
    }
}
