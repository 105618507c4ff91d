/*
 * Runs a settings screen where the user picks a payment gateway type, enters a login and one or
 * two passwords, and picks a currency, then saves and tests those settings or syncs them from the
 * account through BelmeNiaAPI. onResume reloads stored values from _prefs and builds the gateway
 * type list from the device resources filtered by the server's supported list. It then forces the
 * stored type into that list, relabels and shows or hides the credential fields for that type, and
 * narrows the currency list using GatewayMetadata. While resumed, every shared preference change
 * pushes all stored values back into the widgets. The API callbacks dismiss the progress dialog
 * and show managed dialogs, and two of those dialogs take their text from _message in
 * onPrepareDialog.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.welrinix.ifterminal.GatewayMetadata;
import com.welrinix.ifterminal.Log;
import com.welrinix.ifterminal.ProgressDialogManager;
import com.welrinix.ifterminal.TerminalApplication;
import com.welrinix.ifterminal.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ConfigureGatewayPreferenceActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Parallel lists set by updateGatewayTypeList: the entry at index i is the display name for
     * the gateway type value at index i. They are null until the first onResume.
     */
    List<String> _gatewayTypeEntries;
    List<String> _gatewayTypeValues;
    ListPreference _gatewayTypePref;
    EditTextPreference _gatewayLoginPref;
    EditTextPreference _gatewayPasswordPref;
    EditTextPreference _gatewayPassword2Pref;
    ListPreference _gatewayCurrencyPref;
    PreferenceCategory _gatewaySettingsCategory;
    /**
     * Text for the API error dialog and the "other result" dialog. Callbacks set it before calling
     * showDialog, and onPrepareDialog reads it; it is saved and restored with the instance state.
     */
    String _message;

    /**
     * Lazily loaded from app resources and shared by every instance. Names and types are read by
     * the same index, so the two resource arrays must line up one to one.
     */
    static List<String> s_deviceGatewayNames;
    static List<String> s_deviceGatewayTypes;

    /**
     * Filled together on the first updateCurrencyList call; names and values are parallel by index
     * in the same way as the gateway lists.
     */
    static List<String> s_currencyNames;
    static List<String> s_currencyValues;
    
    /**
     * Arrays.asList returns a fixed-size list backed by the resource array, so callers can read or
     * set items but cannot add or remove them.
     */
    public static List<String> getDeviceGatewayNames() {
        if (s_deviceGatewayNames == null) {
            TerminalApplication app = TerminalApplication.getInstance();
            s_deviceGatewayNames = Arrays.asList(app.getResources().getStringArray(R.array.gateway_types));
        }
        return s_deviceGatewayNames;
    }
    
    public static List<String> getDeviceGatewayTypes() {
        if (s_deviceGatewayTypes == null) {
            TerminalApplication app = TerminalApplication.getInstance();
            s_deviceGatewayTypes = Arrays.asList(app.getResources().getStringArray(R.array.gateway_type_values));
        }
        return s_deviceGatewayTypes;
    }

    /**
     * Looks up the type's index in the type list and returns the name at the same index. For
     * example, with types [a, b] and names [A, B], "b" gives index 1 and returns "B". An unknown
     * type, or a names list too short for the index, logs and returns the input unchanged.
     */
    public static String getFriendlyNameFor(String gatewayType) {
        String name = gatewayType;
        List<String> gatewayTypes = getDeviceGatewayTypes();
        List<String> gatewayNames = getDeviceGatewayNames();
        int index = gatewayTypes.indexOf(gatewayType);
        if (index >= 0 && index < gatewayNames.size()) {
            name = gatewayNames.get(index);
        } else {
            Log.d("No friendly name for: %s", gatewayType);
        }
        return name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        addPreferencesFromResource(R.xml.configure_gateway_preferences);
        _gatewayTypePref = (ListPreference)findPreference("GatewayType");
        _gatewayLoginPref = (EditTextPreference)findPreference("GatewayLogin");
        _gatewayPasswordPref = (EditTextPreference)findPreference("GatewayPassword");
        _gatewayPassword2Pref = (EditTextPreference)findPreference("GatewayPassword2");
        _gatewayCurrencyPref = (ListPreference)findPreference("GatewayCurrency");
        _gatewaySettingsCategory = (PreferenceCategory)findPreference("GatewaySettings");
        Preference testGatewayPref = findPreference("SaveAndTestGateway");
        testGatewayPref.setSummary(getString(R.string.pref_saveandtestgateway_summary, Utils.getAppName()));
        testGatewayPref.setOnPreferenceClickListener(_saveAndTestGatewayClickListener);
        Preference syncPref = findPreference("AccountSync");
        syncPref.setSummary(getString(R.string.pref_accountsync_summary, Utils.getAppName()));
        syncPref.setOnPreferenceClickListener(_accountSyncClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads stored values first, because the rest of this method reads from _prefs.
        _prefs.refresh();
        // Must run before the contains check, since _gatewayTypeValues stays null until this call
        // sets it.
        updateGatewayTypeList();
        // If the stored type is not offered, the first offered type becomes the stored one, so the
        // screen never shows a type the list does not contain.
        if (!_gatewayTypeValues.contains(_prefs.getGatewayType())) {
            _prefs.setGatewayType(_gatewayTypeValues.get(0));
        }
        onGatewayChange(_prefs.getGatewayType());
        // onGatewayChange already rebuilds the currency list; this call rebuilds it again before
        // the summary is refreshed.
        updateCurrencyList();
        onCurrencyChange(_prefs.getGatewayCurrency());
        // With a single choice there is nothing to pick, so the type selector is disabled.
        _gatewayTypePref.setEnabled(_gatewayTypeValues.size() > 1);
        // Registered last, so the writes made during setup above do not reach
        // onSharedPreferenceChanged. It is paired with the unregister call in onPause.
        _prefs.getSharedPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the dialog text so a dialog that is re-prepared after the activity is recreated
        // shows the same message.
        outState.putString("message", _message);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _message = savedInstanceState.getString("message");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops widget refreshes while the screen is not in the foreground, matching the
        // registration in onResume.
        _prefs.getSharedPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly instead of calling the superclass implementation.
        finish();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        _prefs.refresh();
        _gatewayTypePref.setValue(_prefs.getGatewayType());
        onGatewayChange(_prefs.getGatewayType());
        _gatewayLoginPref.setText(_prefs.getGatewayLogin());
        _gatewayPasswordPref.setText(_prefs.getGatewayPassword());
        _gatewayPassword2Pref.setText(_prefs.getGatewayPassword2());
        _gatewayCurrencyPref.setValue(_prefs.getGatewayCurrency());
        onCurrencyChange(_prefs.getGatewayCurrency());
    }

    void onCurrencyChange(String currency) {
        // The summary shows the raw currency value (the code), not its display name.
        _gatewayCurrencyPref.setSummary(currency);
    }

    void onGatewayChange(String gatewayType) {
        // When metadata exists and the selected currency is not one the gateway supports, the
        // selection is replaced by the gateway's default. For example, a gateway supporting only
        // USD with EUR selected switches the selection to the default code. Currency.getInstance
        // throws on a null or unknown code, so the current value must be a valid ISO 4217 code.
        GatewayMetadata metadata = GatewayMetadata.getMetadata(gatewayType);
        if (metadata != null && !metadata.getSupportedCurrencies().contains(Currency.getInstance(_gatewayCurrencyPref.getValue()))) {
            String currency = metadata.getDefaultCurrency().getCurrencyCode();
            _gatewayCurrencyPref.setValue(currency);
            onCurrencyChange(currency);
        }
        _gatewayTypePref.setSummary(getFriendlyNameFor(gatewayType));
        // Login and second-password labels default to empty, so a branch that sets none of them
        // leaves those fields hidden further down. passwordTitle has no default, which makes every
        // branch assign it before use.
        String loginTitle = "";
        String loginSummary = "";
        String passwordTitle;
        String passwordSummary;
        String password2Title = "";
        String password2Summary = "";
        // Each branch maps a gateway type key to its string resources. The two authorize_net types
        // share one set of labels.
        if ("acceptiva".equals(gatewayType)) {
            loginTitle = getString(R.string.acceptiva_login_title);
            loginSummary = getString(R.string.acceptiva_login_summary);
            passwordTitle = getString(R.string.acceptiva_password_title);
            passwordSummary = getString(R.string.acceptiva_password_summary);
        } else if ("authorize_net".equals(gatewayType) || "authorize_net_cp".equals(gatewayType)) {
            loginTitle = getString(R.string.aznet_login_title);
            loginSummary = getString(R.string.aznet_login_summary);
            passwordTitle = getString(R.string.aznet_password_title);
            passwordSummary = getString(R.string.aznet_password_summary);
        } else if ("beanstream".equals(gatewayType)) {
            loginTitle = getString(R.string.beanstream_login_title);
            loginSummary = getString(R.string.beanstream_login_summary);
            passwordTitle = getString(R.string.beanstream_password_title);
            passwordSummary = getString(R.string.beanstream_password_summary);
            password2Title = getString(R.string.beanstream_password2_title);
            password2Summary = getString(R.string.beanstream_password2_summary);
        } else if ("bluefin".equals(gatewayType)) {
            loginTitle = getString(R.string.bluefin_login_title);
            loginSummary = getString(R.string.bluefin_login_summary);
            passwordTitle = getString(R.string.bluefin_password_title);
            passwordSummary = getString(R.string.bluefin_password_summary);
        } else if ("bluepay".equals(gatewayType)) {
            loginTitle = getString(R.string.bluepay_login_title);
            loginSummary = getString(R.string.bluepay_login_summary);
            passwordTitle = getString(R.string.bluepay_password_title);
            passwordSummary = getString(R.string.bluepay_password_summary);
        } else if ("braintree".equals(gatewayType)) {
            loginTitle = getString(R.string.braintree_login_title);
            loginSummary = getString(R.string.braintree_login_summary);
            passwordTitle = getString(R.string.braintree_password_title);
            passwordSummary = getString(R.string.braintree_password_summary);
            password2Title = getString(R.string.braintree_password2_title);
            password2Summary = getString(R.string.braintree_password2_summary);
        } else if ("element".equals(gatewayType)) {
            loginTitle = getString(R.string.element_login_title);
            loginSummary = getString(R.string.element_login_summary);
            passwordTitle = getString(R.string.element_password_title);
            passwordSummary = getString(R.string.element_password_summary);
            password2Title = getString(R.string.element_password2_title);
            password2Summary = getString(R.string.element_password2_summary);
        } else if ("firstdata".equals(gatewayType)) {
            loginTitle = getString(R.string.firstdata_login_title);
            loginSummary = getString(R.string.firstdata_login_summary);
            passwordTitle = getString(R.string.firstdata_password_title);
            passwordSummary = getString(R.string.firstdata_password_summary);
        } else if ("merchantware".equals(gatewayType)) {
            loginTitle = getString(R.string.mware_login_title);
            loginSummary = getString(R.string.mware_login_summary);
            passwordTitle = getString(R.string.mware_password_title);
            passwordSummary = getString(R.string.mware_password_summary);
            password2Title = getString(R.string.mware_password2_title);
            password2Summary = getString(R.string.mware_password2_summary);
        } else if ("nmi".equals(gatewayType)) {
            loginTitle = getString(R.string.nmi_login_title);
            loginSummary = getString(R.string.nmi_login_summary);
            passwordTitle = getString(R.string.nmi_password_title);
            passwordSummary = getString(R.string.nmi_password_summary);
        } else if ("paypal".equals(gatewayType)) {
            loginTitle = getString(R.string.paypal_login_title);
            loginSummary = getString(R.string.paypal_login_summary);
            passwordTitle = getString(R.string.paypal_password_title);
            passwordSummary = getString(R.string.paypal_password_summary);
            password2Title = getString(R.string.paypal_password2_title);
            password2Summary = getString(R.string.paypal_password2_summary);
        } else if ("paytrace".equals(gatewayType)) {
            loginTitle = getString(R.string.paytrace_login_title);
            loginSummary = getString(R.string.paytrace_login_summary);
            passwordTitle = getString(R.string.paytrace_password_title);
            passwordSummary = getString(R.string.paytrace_password_summary);
        } else if ("pin".equals(gatewayType)) {
            passwordTitle = getString(R.string.pin_password_title);
            passwordSummary = getString(R.string.pin_password_summary);
        } else if ("quantum".equals(gatewayType)) {
            loginTitle = getString(R.string.quantum_login_title);
            loginSummary = getString(R.string.quantum_login_summary);
            passwordTitle = getString(R.string.quantum_password_title);
            passwordSummary = getString(R.string.quantum_password_summary);
        } else if ("sage".equals(gatewayType)) {
            loginTitle = getString(R.string.sage_login_title);
            loginSummary = getString(R.string.sage_login_summary);
            passwordTitle = getString(R.string.sage_password_title);
            passwordSummary = getString(R.string.sage_password_summary);
        } else if ("stripe".equals(gatewayType)) {
            passwordTitle = getString(R.string.stripe_password_title);
            passwordSummary = getString(R.string.stripe_password_summary);
        } else if ("transfirst".equals(gatewayType)) {
            loginTitle = getString(R.string.transfirst_login_title);
            loginSummary = getString(R.string.transfirst_login_summary);
            passwordTitle = getString(R.string.transfirst_password_title);
            passwordSummary = getString(R.string.transfirst_password_summary);
        } else if ("transxp".equals(gatewayType)) {
            loginTitle = getString(R.string.transxp_login_title);
            loginSummary = getString(R.string.transxp_login_summary);
            passwordTitle = getString(R.string.transxp_password_title);
            passwordSummary = getString(R.string.transxp_password_summary);
        } else if ("usa_epay".equals(gatewayType)) {
            loginTitle = getString(R.string.usaepay_login_title);
            loginSummary = getString(R.string.usaepay_login_summary);
            passwordTitle = getString(R.string.usaepay_password_title);
            passwordSummary = getString(R.string.usaepay_password_summary);
        } else if ("verifi".equals(gatewayType)) {
            loginTitle = getString(R.string.verifi_login_title);
            loginSummary = getString(R.string.verifi_login_summary);
            passwordTitle = getString(R.string.verifi_password_title);
            passwordSummary = getString(R.string.verifi_password_summary);
        } else {
            Log.d("unknown gateway passed to onGatewayChange: %s", gatewayType);
            loginTitle = getString(R.string.pref_gatewaylogin_title);
            loginSummary = getString(R.string.pref_gatewaylogin_summary);
            passwordTitle = getString(R.string.pref_gatewaypassword_title);
            passwordSummary = getString(R.string.pref_gatewaypassword_summary);
            password2Title = getString(R.string.pref_gatewaypassword2_title);
            password2Summary = getString(R.string.pref_gatewaypassword2_summary);
        }

        // Titles and summaries are set even when empty, so labels from a previously selected
        // gateway are always overwritten.
        _gatewayLoginPref.setTitle(loginTitle);
        _gatewayLoginPref.setSummary(loginSummary);
        _gatewayPasswordPref.setTitle(passwordTitle);
        _gatewayPasswordPref.setSummary(passwordSummary);
        _gatewayPassword2Pref.setTitle(password2Title);
        _gatewayPassword2Pref.setSummary(password2Summary);
        // A field is visible only while it belongs to the settings category, so an empty title
        // removes it and a non-empty title adds it back. The main password field is never removed.
        if (StringUtils.isEmpty(loginTitle)) {
            _gatewaySettingsCategory.removePreference(_gatewayLoginPref);
        } else {
            _gatewaySettingsCategory.addPreference(_gatewayLoginPref);
        }
        if (StringUtils.isEmpty(password2Title)) {
            _gatewaySettingsCategory.removePreference(_gatewayPassword2Pref);
        } else {
            _gatewaySettingsCategory.addPreference(_gatewayPassword2Pref);
        }
        // The currency choices depend on the gateway type's metadata, so they are rebuilt after
        // every type change.
        updateCurrencyList();
    }

    /**
     * Shows a saving progress dialog and submits the gateway setup through the API. The result
     * string chooses which dialog to show.
     */
    final Preference.OnPreferenceClickListener _saveAndTestGatewayClickListener =
        new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ProgressDialogManager.show(ConfigureGatewayPreferenceActivity.this, R.string.saving);
                BelmeNiaAPI.getInstance().gatewaySetup(new AsyncTaskCompleteListener<String>() {
                    @Override
                    public void failedWithError(Exception error) {
                        ProgressDialogManager.dismiss(ConfigureGatewayPreferenceActivity.this);
                        Log.e("Error on gatewaysetup: %s", error.toString());
                        // Set before showDialog because onPrepareDialog reads it when it fills the
                        // error dialog's message.
                        _message = error.getMessage();
                        showDialog(R.id.gateway_api_error_dialog);
                    }

                    @Override
                    public void finishedWithData(String result) {
                        ProgressDialogManager.dismiss(ConfigureGatewayPreferenceActivity.this);
                        // Lowercased so the match ignores case: "VALID", "Valid" and "valid" all
                        // open the valid dialog.
                        String lowered = result.toLowerCase(Utils.rootLocale());
                        if ("invalid".equals(lowered)) {
                            showDialog(R.id.gateway_saved_invalid_dialog);
                        } else if ("valid".equals(lowered)) {
                            showDialog(R.id.gateway_saved_valid_dialog);
                        } else if ("untested".equals(lowered)) {
                            showDialog(R.id.gateway_saved_untested_dialog);
                        } else {
                            // Any other reply is shown to the user word for word in the "other"
                            // dialog.
                            _message = result;
                            showDialog(R.id.gateway_saved_other_dialog);
                        }
                    }
                });
                // Returning true marks the click as handled.
                return true;
            }
        };

    /**
     * Shows a loading progress dialog and asks the API to look up the account's gateway. On
     * success the returned map is not read here; only the completion dialog is shown, and that
     * dialog closes the screen.
     */
    final Preference.OnPreferenceClickListener _accountSyncClickListener =
        new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ProgressDialogManager.show(ConfigureGatewayPreferenceActivity.this, R.string.loading);
                BelmeNiaAPI.getInstance().lookupGateway(new AsyncTaskCompleteListener<Map<String, String>>() {
                    @Override
                    public void failedWithError(Exception error) {
                        ProgressDialogManager.dismiss(ConfigureGatewayPreferenceActivity.this);
                        Log.e("Error on lookup gateway: %s", error.toString());
                        _message = error.getMessage();
                        showDialog(R.id.gateway_api_error_dialog);
                    }

                    @Override
                    public void finishedWithData(Map<String, String> result) {
                        ProgressDialogManager.dismiss(ConfigureGatewayPreferenceActivity.this);
                        showDialog(R.id.gateway_sync_completed_dialog);
                    }
                });
                return true;
            }
        };

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Starts from the superclass result, so an id not handled below returns whatever the
        // superclass gives.
        Dialog d = super.onCreateDialog(id);
        if (R.id.progress_dialog == id) {
            d = ProgressDialogManager.create(this);
        } else if (R.id.gateway_sync_completed_dialog == id) {
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.gateway_sync_completed_title)
                .setMessage(R.string.gateway_sync_completed_message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        } else if (R.id.gateway_api_error_dialog == id) {
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.gateway_api_error_title)
                .setMessage("Placeholder")
                .setNeutralButton(android.R.string.ok, null)
                .create();
        } else if (R.id.gateway_saved_invalid_dialog == id) {
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.gateway_saved_invalid_title)
                .setMessage(R.string.gateway_saved_invalid_message)
                .setNeutralButton(android.R.string.ok, null)
                .create();
        } else if (R.id.gateway_saved_other_dialog == id) {
            d = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("Placeholder")
                .setNeutralButton(android.R.string.ok, null)
                .create();
        } else if (R.id.gateway_saved_valid_dialog == id) {
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.gateway_saved_valid_title)
                .setMessage(R.string.gateway_saved_valid_message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ConfigureGatewayPreferenceActivity.this.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfigureGatewayPreferenceActivity.this.finish();
                    }
                })
                .create();
        } else if (R.id.gateway_saved_untested_dialog == id) {
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.gateway_saved_untested_title)
                .setMessage(R.string.gateway_saved_untested_message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ConfigureGatewayPreferenceActivity.this.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfigureGatewayPreferenceActivity.this.finish();
                    }
                })
                .create();
        }
        return d;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog, so the error and "other" dialogs always
        // show the latest _message. The error text is formatted into a string resource, while the
        // "other" text is shown as is.
        super.onPrepareDialog(id, dialog);
        if (R.id.progress_dialog == id) {
            ProgressDialogManager.prepare(dialog);
        } else if (R.id.gateway_api_error_dialog == id) {
            AlertDialog ad = (AlertDialog)dialog;
            ad.setMessage(getString(R.string.gateway_api_error_message, _message));
        } else if (R.id.gateway_saved_other_dialog == id) {
            AlertDialog ad = (AlertDialog)dialog;
            ad.setMessage(_message);
        }
    }

    /**
     * Keeps, in resource order, each device gateway type that the server lists as supported.
     * transxp is kept only when the enable_transaction_express flag is true. For example, device
     * types [a, b, transxp] with server list [transxp, b] and the flag false give values [b].
     */
    void updateGatewayTypeList() {
        List<String> serverSupportedGateways = _prefs.getSupportedGateways();
        List<String> deviceGatewayTypes = getDeviceGatewayTypes();
        List<String> deviceGatewayNames = getDeviceGatewayNames();

        // if we get the supported gateways from the server and we can
        // determine names/values from that list, use it now. if not,
        // fallback on the initial list of gateways we have from
        // the .apk resources.
        ArrayList<String> entriesList = new ArrayList<String>();
        ArrayList<String> valuesList = new ArrayList<String>();
        for (int i = 0; i < deviceGatewayTypes.size(); i++) {
            if (serverSupportedGateways.contains(deviceGatewayTypes.get(i))) {
                if (!deviceGatewayTypes.get(i).equals("transxp") || getResources().getBoolean(R.bool.enable_transaction_express)) {
                    entriesList.add(deviceGatewayNames.get(i));
                    valuesList.add(deviceGatewayTypes.get(i));
                }
            }
        }


        // If the filter keeps nothing, the full device lists are used unfiltered, including
        // transxp whatever the flag says.
        if (entriesList.size() != 0) {
            _gatewayTypeEntries = entriesList;
            _gatewayTypeValues = valuesList;
        } else {
            _gatewayTypeEntries = deviceGatewayNames;
            _gatewayTypeValues = deviceGatewayTypes;
        }

        // ListPreference takes arrays, so the chosen lists are copied into arrays of matching
        // size.
        String[] entries = new String[_gatewayTypeEntries.size()];
        String[] values = new String[_gatewayTypeValues.size()];
        _gatewayTypeEntries.toArray(entries);
        _gatewayTypeValues.toArray(values);
        _gatewayTypePref.setEntries(entries);
        _gatewayTypePref.setEntryValues(values);
    }

    /**
     * Loads the currency resources once, casting the application instance to SwipeApplication,
     * which requires the running application to be of that type.
     */
    void updateCurrencyList() {
        if (s_currencyNames == null || s_currencyValues == null) {
            SwipeApplication app = (SwipeApplication)TerminalApplication.getInstance();
            s_currencyNames = Arrays.asList(app.getResources().getStringArray(R.array.gateway_currencies));
            s_currencyValues = Arrays.asList(app.getResources().getStringArray(R.array.gateway_currency_values));
        }

        // if the gateway's metadata lists supported currencies and we can
        // determine names/values from that list, use it now. if not,
        // fallback on the full list of currencies we have from
        // the .apk resources.
        ArrayList<String> entriesList = new ArrayList<String>();
        ArrayList<String> valuesList = new ArrayList<String>();
        // Reads the stored gateway type from _prefs, not the type passed to onGatewayChange.
        // Without metadata the currency entries are left exactly as they were.
        GatewayMetadata metadata = GatewayMetadata.getMetadata(_prefs.getGatewayType());
        if (metadata != null) {
            List<Currency> supportedCurrencies = metadata.getSupportedCurrencies();
            List<String> supportedCurrencyCodes = new ArrayList<String>();
            for(Currency c : supportedCurrencies) {
                supportedCurrencyCodes.add(c.getCurrencyCode());
            }

            // Keeps, in resource order, each currency whose code the gateway supports. For
            // example, resource codes [USD, EUR, GBP] with supported [GBP, USD] give values [USD,
            // GBP].
            for (int i = 0; i < s_currencyValues.size(); i++) {
                String currencyCode = s_currencyValues.get(i);
                if (supportedCurrencyCodes.contains(currencyCode)) {
                    entriesList.add(s_currencyNames.get(i));
                    valuesList.add(currencyCode);
                }
            }

            List<String> currencyEntries;
            List<String> currencyValues;
            // When none of the supported codes appear in the resources, the full currency list is
            // offered instead.
            if (entriesList.size() != 0) {
                currencyEntries = entriesList;
                currencyValues = valuesList;
            } else {
                currencyEntries = s_currencyNames;
                currencyValues = s_currencyValues;
            }

            String[] entries = new String[currencyEntries.size()];
            String[] values = new String[currencyValues.size()];
            currencyEntries.toArray(entries);
            currencyValues.toArray(values);
            _gatewayCurrencyPref.setEntries(entries);
            _gatewayCurrencyPref.setEntryValues(values);
        }
    }
}
