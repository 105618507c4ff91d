/*
 * Builds the settings screen from a preferences resource, removes entries and whole categories
 * according to boolean resource flags, and wires the remaining entries to click listeners. Every
 * onResume calls refreshSettings, which rewrites the tax, tip, gateway, account, device ID, PIN
 * and version summaries from the shared _prefs settings object. Clicks start other settings
 * activities, open dial or browser intents, or show managed dialogs through showDialog.
 * onCreateDialog builds each dialog once per id, and onPrepareDialog refreshes the progress and
 * gateway-error content each time one is shown. The _message field carries a gateway lookup error
 * from the async callback to the error dialog and survives recreation through the saved instance
 * state.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.welrinix.ifterminal.Log;
import com.welrinix.ifterminal.ProgressDialogManager;
import com.welrinix.ifterminal.Utils;

import java.text.DecimalFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings screen.
 */
public final class SwipePreferenceActivity extends BasePreferenceActivity {

    /**
     * Keys used from more than one place; each must match a key in the preferences XML, or
     * findPreference returns null and the following calls throw.
     */
    static final class Keys {
        static final String ENABLE_PIN_LOCK = "EnablePinLock";
        static final String VERSION = "Version";
        static final String RESET_ALL_SETTINGS = "ResetAllSettings";
    }

    boolean _finishedCheckin = false;
    /**
     * Preference references cached in onCreate so refreshSettings and the listeners can update
     * their summaries without looking them up again.
     */
    Preference _taxPreference;
    Preference _tipsPreference;
    Preference _accountPref;
    Preference _deviceIdPref;
    @SuppressWarnings("deprecation")
    CheckBoxPreference _enablePinLockPref;
    Preference _accountSyncPref;
    /**
     * Error text from the last failed gateway lookup; onPrepareDialog formats it into the gateway
     * error dialog.
     */
    String _message;
    String _modificationError;
    Preference _configureGatewayPreference;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks this screen to portrait regardless of device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before any findPreference below, because those lookups only find entries this
        // call inflates.
        addPreferencesFromResource(R.xml.preferences);

        // clicks for some preferences which go to other activities
        _taxPreference = findPreference("Tax");
        _taxPreference.setOnPreferenceClickListener(_taxClickListener);
        _tipsPreference = findPreference("Tips");
        _tipsPreference.setOnPreferenceClickListener(_tipsClickListener);
        _configureGatewayPreference = findPreference("ConfigureGateway");
        _configureGatewayPreference.setOnPreferenceClickListener(_configureGatewayClickListener);

        _accountSyncPref = findPreference("AccountSync");
        // Summary is a string template filled with the application name from Utils.
        _accountSyncPref.setSummary(getString(R.string.pref_accountsync_summary, Utils.getAppName()));
        _accountSyncPref.setOnPreferenceClickListener(_accountSyncClickListener);

        // handlers for Reset All Settings
        Preference pref = findPreference(Keys.RESET_ALL_SETTINGS);
        pref.setOnPreferenceClickListener(_resetAllSettingsClickListener);

        // the following are preferences that we either hide or use to dial out or open a link.
        hideOrLinkSupportPreference(findPreference("feedback"), getResources().getBoolean(R.bool.hide_feedback));
        hideOrLinkSupportPreference(findPreference("guide"), getResources().getBoolean(R.bool.hide_guide));
        hideOrLinkSupportPreference(findPreference("sales"), getResources().getBoolean(R.bool.hide_sales));
        hideOrLinkSupportPreference(findPreference("support"), getResources().getBoolean(R.bool.hide_support));
        hideOrLinkSupportPreference(findPreference("swiper"), getResources().getBoolean(R.bool.hide_swiper));
        hideOrLinkSupportPreference(findPreference("privacy"), getResources().getBoolean(R.bool.hide_privacy));

        PreferenceCategory transactionCategory = (PreferenceCategory) findPreference("transaction_category");
        if (getResources().getBoolean(R.bool.hide_invoice_description)) {
            Preference invoiceDescPref = findPreference("invoice_desc");
            transactionCategory.removePreference(invoiceDescPref);
        }
        // A category left with no children would show an empty header, so it is removed as a
        // whole; for example, if invoice_desc was its only entry and hide_invoice_description is
        // true, the count drops to 0 and the category goes.
        if (transactionCategory.getPreferenceCount() == 0) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(transactionCategory);
        }

        PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_category");
        if (getResources().getBoolean(R.bool.hide_geolocation)) {
            Preference geolocationPref = findPreference("Geolocation");
            generalCategory.removePreference(geolocationPref);
        }
        // Utils.getBool reads the same kind of boolean resource flag as getResources().getBoolean
        // above.
        if (Utils.getBool(R.bool.hide_tax_options))
            generalCategory.removePreference(_taxPreference);
        if (Utils.getBool(R.bool.hide_tip_options))
            generalCategory.removePreference(_tipsPreference);

        // preferences which display account and device info as summaries
        _accountPref = findPreference("setupemail");
        _deviceIdPref = findPreference("deviceid");

        // When account links are disabled the account entry only displays the setup email as its
        // summary and does nothing on click.
        if (!getResources().getBoolean(R.bool.disable_account_link))
            _accountPref.setOnPreferenceClickListener(_linkClickListener);

        // handler for the PIN lock
        _enablePinLockPref = (CheckBoxPreference) findPreference(Keys.ENABLE_PIN_LOCK);
        _enablePinLockPref.setOnPreferenceClickListener(_enablePinLockClickListener);

        PreferenceCategory gatewayCategory = (PreferenceCategory) findPreference("gateway_category");
        // Exactly one of the two gateway entries stays: the sync entry when configuration is
        // disabled, the configure entry otherwise.
        if (getResources().getBoolean(R.bool.disable_gateway_configuration)) {
            gatewayCategory.removePreference(_configureGatewayPreference);
        } else {
            gatewayCategory.removePreference(_accountSyncPref);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so summaries reflect changes made in the tax, tip and gateway
        // activities started from this screen.
        refreshSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the gateway error text so onPrepareDialog can still format it after the activity
        // is recreated.
        outState.putString("message", _message);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _message = savedInstanceState.getString("message");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id on the first showDialog and reused afterwards; any
        // id not handled here falls through to the superclass.
        Dialog d = null;
        if (R.id.progress_dialog == id) {
            d = ProgressDialogManager.create(this);
        } else if (R.id.reset_all_settings_dialog == id) {
            d = new AlertDialog.Builder(this).setTitle(R.string.reset_all_settings_title)
                    .setMessage(R.string.reset_all_settings_message)
                    .setPositiveButton(R.string.yes, _resetAllSettingsConfirmClickListener)
                    .setNegativeButton(R.string.no, null).create();
        } else if (R.id.setup_pin_dialog == id) {
            // The same EditText is captured by both button listeners, so they read and clear the
            // text the user typed into this dialog.
            final EditText pinField = new EditText(this);
            pinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Not cancelable, so the user must choose Set or Cancel; both paths save the PIN state
            // and refresh the checkbox.
            d = new AlertDialog.Builder(this).setTitle(R.string.setup_pin_title)
                    .setMessage(R.string.setup_pin_message).setCancelable(false).setView(pinField)
                    .setOnKeyListener(new DialogInterface.OnKeyListener( ) {
                        @Override
                        public final boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                            // Returning true for the search key consumes it while the dialog is
                            // open; every other key is passed on to normal handling.
                            return (keyCode == KeyEvent.KEYCODE_SEARCH);
                        }
                    })
                    .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            final String pin = pinField.getText().toString();
                            // An empty entry counts as removing the PIN: pressing Set with a blank
                            // field clears the lock and shows the removed dialog rather than the
                            // set dialog.
                            if (StringUtils.isEmpty(pin)) {
                                _prefs.setPinLock(null);
                                _prefs.save();
                                showDialog(R.id.pin_removed_dialog);
                            } else {
                                _prefs.setPinLock(pin);
                                _prefs.save();
                                showDialog(R.id.pin_set_dialog);
                            }
                            // showDialog reuses the created dialog, so the field is cleared, here
                            // and on Cancel, to keep the typed PIN from showing up the next time
                            // it opens.
                            pinField.setText("");
                            refreshSettings();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Cancel also clears any stored PIN, so after refreshSettings the
                            // checkbox ends up unchecked.
                            _prefs.setPinLock(null);
                            _prefs.save();
                            showDialog(R.id.pin_removed_dialog);
                            pinField.setText("");
                            refreshSettings();
                        }
                    }).create();
        } else if (R.id.pin_set_dialog == id) {
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.pin_set_title)
                    .setMessage(R.string.pin_set_message)
                    .setNeutralButton(android.R.string.ok, null)
                    .create();

        } else if (R.id.pin_removed_dialog == id) {
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.pin_removed_title)
                    .setMessage(R.string.pin_removed_message)
                    .setNeutralButton(android.R.string.ok, null)
                    .create();
        } else if (R.id.gateway_sync_completed_dialog == id) {
            d = new AlertDialog.Builder(this).setTitle(R.string.gateway_sync_completed_title)
                    .setMessage(R.string.gateway_sync_completed_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (R.id.gateway_api_error_dialog == id) {
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.gateway_api_error_title)
                    .setMessage("Placeholder")
                    .setNeutralButton(android.R.string.ok, null)
                    .create();
        } else if (R.id.contact_support_dialog == id) {
            // Both buttons share one listener, which tells call and website apart by the button id
            // it receives.
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.contact_support_title)
                    .setPositiveButton(R.string.call_button, _contactSupportClickListener)
                    .setNegativeButton(R.string.website_button, _contactSupportClickListener).create();
        }
        // Falls back to the superclass for ids this activity does not build.
        if (null == d) {
            d = super.onCreateDialog(id);
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Progress dialog content is prepared on every showing, not only at creation.
        if (R.id.progress_dialog == id) {
            ProgressDialogManager.prepare(dialog);
        } else if (R.id.gateway_api_error_dialog == id) {
            AlertDialog ad = (AlertDialog) dialog;
            // Reformatted on each show so a reused dialog displays the latest _message instead of
            // the first error seen.
            ad.setMessage(getString(R.string.gateway_api_error_message, _message));
        }
    }

    //==============================================
    //
    // Private methods
    //
    //==============================================

    private void hideOrLinkSupportPreference(Preference pref, boolean hide) {
        // Removal targets support_category only; removePreference has no effect on an entry that
        // is not a child of it.
        if (hide) {
            PreferenceCategory supportCategory = (PreferenceCategory) findPreference("support_category");
            supportCategory.removePreference(pref);
        } else {
            pref.setOnPreferenceClickListener(_linkClickListener);
        }
    }

    /**
     * Pulls every displayed value from _prefs; called from onResume and after each PIN change so
     * the screen matches what is stored.
     */
    private void refreshSettings() {
        updateTaxSummary();
        updateTipSummary();
        updateGatewayInfoSummary();
        _accountPref.setSummary(_prefs.getSetupEmail());
        _deviceIdPref.setSummary(_prefs.getDeviceID());
        _enablePinLockPref.setChecked(_prefs.hasPinLock());
        // A new SwipeAppInfo is created on each refresh just to read the version string for the
        // Version summary.
        SwipeAppInfo info = new SwipeAppInfo();
        findPreference(Keys.VERSION).setSummary(info.appVersion());
    }

    /**
     * Once the field gains focus, asks the dialog window to keep the soft keyboard visible; does
     * nothing if either argument is null, and skips the call while the dialog has no window.
     */
    protected void showKeyboardOnFocusChange(EditText editText, Dialog dialog) {
        if (null != editText && null != dialog) {
            final Dialog d = dialog;
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if (focused && null != d.getWindow()) {
                        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
        }
    }

    //==============================================
    //
    // Click listeners
    //
    //==============================================

    final Preference.OnPreferenceClickListener _linkClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // Starts as handled and becomes false only when no phone number or URL could be
            // resolved for the key.
            boolean consumed = true;
            String key = preference.getKey();
            BelmeNiaAPI api = BelmeNiaAPI.getInstance();
            String phoneNumber = null;
            String url = null;
            if ("feedback".equals(key)) {
                url = api.getURL(BelmeNiaAPI.InappURL.FEEDBACK);
            } else if ("guide".equals(key)) {
                url = api.getURL(BelmeNiaAPI.InappURL.GUIDE);
            } else if ("sales".equals(key)) {
                // Sales dials the configured phone when calling is possible, and otherwise falls
                // back to the sales web page.
                if (_prefs.canCallSales(SwipePreferenceActivity.this))
                    phoneNumber = _prefs.getSalesPhone();
                else
                    url = api.getURL(BelmeNiaAPI.InappURL.SALES);
            } else if ("support".equals(key)) {
                if (_prefs.canCallSupport(SwipePreferenceActivity.this)) {
                    // With prompt_support_choice set, the choice dialog handles the action and the
                    // method returns early, skipping the intent step below.
                    if (Utils.getBool(R.bool.prompt_support_choice)) {
                        showDialog(R.id.contact_support_dialog);
                        return consumed;
                    } else {
                        phoneNumber = _prefs.getSupportPhone();
                    }
                } else {
                    url = api.getURL(BelmeNiaAPI.InappURL.SUPPORT);
                }

            } else if ("swiper".equals(key)) {
                url = api.getURL(BelmeNiaAPI.InappURL.SWIPER);
            } else if ("setupemail".equals(key)) {
                url = api.getURL(BelmeNiaAPI.InappURL.ACCOUNT);
            } else if ("privacy".equals(key)) {
                url = api.getURL(BelmeNiaAPI.InappURL.PRIVACY);
            }
            // A phone number takes precedence over a URL; for example, support with calling
            // allowed and no prompt sets only phoneNumber, so a dial intent is started. Uri.encode
            // escapes characters such as '#' for the tel: URI, and ACTION_DIAL opens the dialer
            // without placing the call.
            if (!StringUtils.isEmpty(phoneNumber)) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
                startActivity(intent);
            } else if (!StringUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                // Reached for an unrecognized key or when both values are empty; the click is
                // logged and reported as not handled.
                Log.d("clicked on %s, but no phone/link", key);
                consumed = false;
            }
            return consumed;
        }
    };

    private void switchToTaxPreference() {
        Intent intent = new Intent(SwipePreferenceActivity.this, TaxPreferenceActivity.class);
        startActivity(intent);
    }

    final Preference.OnPreferenceClickListener _taxClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            switchToTaxPreference();
            return true;
        }
    };

    private void switchToTipPreference() {
        Intent intent = new Intent(SwipePreferenceActivity.this, TipPreferenceActivity.class);
        startActivity(intent);
    }

    protected final DialogInterface.OnClickListener _resetAllSettingsConfirmClickListener = new DialogInterface.OnClickListener() {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Restores defaults and then closes the screen rather than refreshing its summaries.
            _prefs.resetToDefaults();
            finish();

        }
    };

    final Preference.OnPreferenceClickListener _tipsClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            switchToTipPreference();
            return true;
        }
    };

    @SuppressWarnings("deprecation")
    final Preference.OnPreferenceClickListener _enablePinLockClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // Acts as a toggle: a stored PIN is cleared immediately, while no PIN opens the setup
            // dialog, which is where a new PIN gets saved.
            if (_prefs.hasPinLock()) {
                _prefs.setPinLock(null);
                _prefs.save();
                showDialog(R.id.pin_removed_dialog);
            } else {
                showDialog(R.id.setup_pin_dialog);
            }
            // Resets the checkbox to the stored state; when the setup dialog was just opened it
            // stays unchecked until Set stores a PIN.
            refreshSettings();
            return true;
        }
    };

    final Preference.OnPreferenceClickListener _resetAllSettingsClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            showDialog(R.id.reset_all_settings_dialog);
            return true;
        }
    };

    protected final DialogInterface.OnClickListener _contactSupportClickListener = new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int which) {
            Intent intent = null;
            switch (which) {
                // The negative button opens the support web page and the positive button dials
                // support; any other button leaves intent null and nothing starts.
                case DialogInterface.BUTTON_NEGATIVE: {
                    String url = BelmeNiaAPI.getInstance().getURL(BelmeNiaAPI.InappURL.SUPPORT);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    String phoneNumber = _prefs.getSupportPhone();
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber))));
                    break;
                }
            }
            if (null != intent) {
                startActivity(intent);
            }
        }
    };

    final Preference.OnPreferenceClickListener _accountSyncClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // Progress is shown before the async lookup starts; both callbacks dismiss it before
            // showing their result dialog.
            ProgressDialogManager.show(SwipePreferenceActivity.this, R.string.loading);
            BelmeNiaAPI.getInstance().lookupGateway(new AsyncTaskCompleteListener<Map<String, String>>() {
                @Override
                public void failedWithError(Exception error) {
                    ProgressDialogManager.dismiss(SwipePreferenceActivity.this);
                    Log.e("Error on lookup gateway: %s", error.toString());
                    // Stored before showDialog because onPrepareDialog reads _message when it
                    // formats the error dialog.
                    _message = error.getMessage();
                    showDialog(R.id.gateway_api_error_dialog);
                }

                @Override
                public void finishedWithData(Map<String, String> data) {
                    ProgressDialogManager.dismiss(SwipePreferenceActivity.this);
                    showDialog(R.id.gateway_sync_completed_dialog);
                }
            });
            return true;
        }
    };

    final Preference.OnPreferenceClickListener _configureGatewayClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(SwipePreferenceActivity.this, ConfigureGatewayPreferenceActivity.class);
            startActivity(intent);
            return true;
        }
    };

    private void updateGatewayInfoSummary() {
        String gatewayType = _prefs.getGatewayType();
        // The gateway type is mapped to a display name; when none is found the summary is left
        // blank and the type is logged.
        String gatewayName = ConfigureGatewayPreferenceActivity.getFriendlyNameFor(gatewayType);
        String gatewaySummary = "";
        if (!StringUtils.isEmpty(gatewayName)) {
            gatewaySummary = String.format(getString(R.string.pref_configuregateway_summary), gatewayName);
        } else {
            Log.d("unknown gateway: %s", gatewayType);
        }
        _configureGatewayPreference.setSummary(gatewaySummary);
    }

    private void updateTaxSummary() {
        boolean enabled = _prefs.getTaxEnabled();
        String summary;
        if (enabled) {
            // The pattern "0.####" prints up to four decimals and drops trailing zeros, so a rate
            // of 8.25 shows as "8.25" and 7.0 as "7".
            summary = String.format(getString(R.string.pref_tax_summary_enabled),
                    new DecimalFormat("0.####").format(_prefs.getTaxRate()));
        } else {
            summary = getString(R.string.pref_tax_summary_disabled);
        }
        _taxPreference.setSummary(summary);
    }

    private void updateTipSummary() {
        boolean enabled = _prefs.getAcceptTips();
        String summary;
        if (enabled) {
            // The three tip values fill the template in order: small, medium, large.
            summary = String.format(getString(R.string.pref_tips_summary_enabled), _prefs.getSmallTip(), _prefs.getMediumTip(), _prefs.getLargeTip());
        } else {
            summary = getString(R.string.pref_tips_summary_disabled);
        }
        _tipsPreference.setSummary(summary);
    }

}
