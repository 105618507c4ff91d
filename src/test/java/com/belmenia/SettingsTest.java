/*
 * Checks the settings screens reached from the terminal menu: account summaries, the PIN lock,
 * resetting to defaults, and links that open the browser or the dialer. It also covers the gateway
 * screen, whose type and currency lists depend on the account and the chosen type. Further cases
 * test gateway credentials against the server and load the account's gateway through account sync,
 * including one the app does not support. Helpers read preferences off whichever
 * PreferenceActivity is on top, so they only work while one is.
 */
package com.belmenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    final App _app = new App();

    PreferenceActivity settings() {
        return (PreferenceActivity) _app.current();
    }

    String summary(String key) {
        CharSequence summary = settings().findPreference(key).getSummary();
        // A summary may be null, and the string form is returned only when one is set.
        return summary == null ? null : summary.toString();
    }

    void openSettings() {
        shadowOf(_app.current()).clickMenuItem(R.id.settings);
        _app.settle();
    }

    Intent nextIntent() {
        // Returns the next intent the app sent outside itself, as App records it.
        return _app.nextOutside();
    }

    @Test
    public void settingsShowTheTerminalAndSetOrRemoveThePinLock() {
        _app.login("merchant@cornershop.example", "shop-password");
        openSettings();
        assertEquals("merchant@cornershop.example", summary("setupemail"));
        // The device id summary must equal the stored device id.
        assertEquals(App.prefs().getDeviceID(), summary("deviceid"));
        assertEquals("6.15", summary("Version"));

        _app.clickPreference("EnablePinLock");
        EditText pin = StartupTest.findEdit(App.dialog().getWindow().getDecorView());
        // The PIN field masks what is typed.
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        pin.setText("1357");
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(_app.screen(), _app.screen().contains("The terminal asks for this PIN when it starts."));
        assertTrue(App.prefs().isCorrectPin("1357"));
        // A second App launched after the PIN is set starts on StartupActivity, where the PIN is
        // asked for.
        App again = new App();
        again.launch();
        assertTrue(again.current() instanceof StartupActivity);

        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // With a PIN set, clicking the preference again removes the lock at once.
        _app.clickPreference("EnablePinLock");
        assertTrue(_app.screen(), _app.screen().contains("The terminal no longer asks for a PIN."));
        assertFalse(App.prefs().hasPinLock());
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // This click opens the PIN dialog again, and confirming it with no PIN leaves the lock
        // off.
        _app.clickPreference("EnablePinLock");
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(App.prefs().hasPinLock());
    }

    @Test
    public void resetAllSettingsRestoresTheDefaults() {
        _app.login("merchant@cornershop.example", "shop-password");
        openSettings();
        _app.clickPreference("ResetAllSettings");
        // Confirming the reset clears the account email and gateway login, restores the default
        // gateway type, and sends the app back to setup.
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(App.prefs().getSetupEmail());
        assertNull(App.prefs().getGatewayLogin());
        assertEquals("nmi", App.prefs().getGatewayType());
        assertFalse(App.prefs().getFinishedSetup());
        assertTrue(_app.screen(), _app.current() instanceof SetupActivity);
    }

    @Test
    public void theVendorsPagesOpenInTheBrowserOrTheDialer() {
        _app.login("merchant@cornershop.example", "shop-password");
        openSettings();
        // Each page link carries the device id as its first query parameter.
        String query = "?deviceid=" + App.prefs().getDeviceID() + "&";
        for (String page : new String[] { "guide", "swiper", "privacy", "feedback" }) {
            _app.clickPreference(page);
            Intent intent = nextIntent();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString(), intent.getDataString().startsWith("http://vendor-portal.example/inapp/" + page + query));
        }
        _app.clickPreference("setupemail");
        assertTrue(nextIntent().getDataString().startsWith("http://vendor-portal.example/inapp/account" + query));
        _app.clickPreference("support");
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is decoded before comparing, since the number in it may be percent-encoded.
        assertEquals("tel:+1 555 0100", android.net.Uri.decode(dial.getDataString()));
        _app.clickPreference("sales");
        assertEquals("tel:+1 555 0101", android.net.Uri.decode(nextIntent().getDataString()));
    }

    void openGatewaySettings() {
        openSettings();
        _app.clickPreference("ConfigureGateway");
        assertTrue(_app.current() instanceof ConfigureGatewayPreferenceActivity);
    }

    ListPreference list(String key) {
        return (ListPreference) settings().findPreference(key);
    }

    void choose(String key, String value) {
        _app.clickPreference(key);
        ListPreference list = list(key);
        // Looks up the stored value, not its label. findIndexOfValue gives -1 for an unknown
        // value, so value must be one of the entry values.
        int index = list.findIndexOfValue(value);
        shadowOf((android.app.AlertDialog) App.dialog()).clickOnItem(index);
        _app.settle();
    }

    @Test
    public void theGatewayListsAreNarrowedToTheServersGatewaysAndTheTypesCurrencies() {
        _app.login("chain@cornershop.example", "shop-password");
        openGatewaySettings();
        // This account's server allows three gateway types and five currencies, so both lists are
        // narrowed.
        assertArrayEquals(new CharSequence[] { "BluePay", "NMI", "Verifi" }, list("GatewayType").getEntries());
        assertArrayEquals(new CharSequence[] { "USD", "CAD", "AUD", "EUR", "GBP" }, list("GatewayCurrency").getEntryValues());
        assertEquals("Username", settings().findPreference("GatewayLogin").getTitle().toString());
        // The default type names its login "Username" and asks for no second password.
        assertNull(settings().findPreference("GatewayPassword2"));

        choose("GatewayCurrency", "CAD");
        assertEquals("CAD", App.prefs().getGatewayCurrency());
        // Switching to a type that offers only the US dollar resets the stored currency from CAD
        // to USD and renames the login field.
        choose("GatewayType", "bluepay");
        assertEquals("Account ID", settings().findPreference("GatewayLogin").getTitle().toString());
        assertEquals("USD", App.prefs().getGatewayCurrency());
        assertArrayEquals(new CharSequence[] { "US Dollar" }, list("GatewayCurrency").getEntries());
    }

    @Test
    public void saveAndTestAnswersValidInvalidOrUntested() {
        _app.signup();
        App.prefs().setGatewayLogin("cornershop");
        App.prefs().setGatewayPassword("gateway-secret");
        App.prefs().save();
        openGatewaySettings();
        // A freshly signed-up account is not narrowed, so all 21 gateway types are listed.
        assertEquals(21, list("GatewayType").getEntries().length);
        _app.clickPreference("SaveAndTestGateway");
        assertTrue(_app.screen(), _app.screen().contains("The gateway accepted these settings."));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // A wrong password makes the same test answer that the settings were refused.
        _app.enterPreference("GatewayPassword", "not-the-password");
        _app.clickPreference("SaveAndTestGateway");
        assertTrue(_app.screen(), _app.screen().contains("The gateway refused these settings."));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // This type adds a second password field, and its settings are saved without a server
        // test.
        choose("GatewayType", "braintree");
        assertEquals("Private key", settings().findPreference("GatewayPassword2").getTitle().toString());
        _app.clickPreference("SaveAndTestGateway");
        assertTrue(_app.screen(), _app.screen().contains("The settings were saved but could not be tested."));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // A wrong verify code makes the server refuse the device itself.
        App.prefs().setVerifyCode("wrong");
        App.prefs().save();
        _app.clickPreference("SaveAndTestGateway");
        assertTrue(_app.screen(), _app.screen().contains("This device is not known."));
    }

    @Test
    public void accountSyncFetchesTheAccountsGatewayAndTheTerminalChargesThroughIt() {
        _app.login("merchant@cornershop.example", "shop-password");
        // The local gateway is set to something other than the account's, so the sync visibly
        // replaces both type and login.
        App.prefs().setGatewayType("bluepay");
        App.prefs().setGatewayLogin("someone-else");
        App.prefs().save();
        openGatewaySettings();
        _app.clickPreference("AccountSync");
        assertTrue(_app.screen(), _app.screen().contains("Your gateway settings were loaded."));
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("nmi", App.prefs().getGatewayType());
        assertEquals("cornershop", App.prefs().getGatewayLogin());

        // Settings screens are finished one by one until the terminal is on top; the 300-cent
        // charge is then approved as $3.00 through the synced gateway.
        while (!(_app.current() instanceof TerminalActivity)) {
            _app.current().finish();
            _app.settle();
        }
        _app.type(R.id.card_number, "4111111111111111");
        _app.type(R.id.expiration, "1230");
        _app.type(R.id.amount, "300");
        _app.click(R.id.green_button);
        assertTrue(_app.screen(), _app.screen().contains("Approved: $3.00"));
    }

    @Test
    public void anUnsupportedGatewayFromAccountSyncIsAnError() {
        // This account's stored gateway is one the app reports as not supported.
        _app.login("legacy@cornershop.example", "shop-password");
        openGatewaySettings();
        _app.clickPreference("AccountSync");
        assertTrue(_app.screen(), _app.screen().contains("This gateway is not supported."));
    }
}
