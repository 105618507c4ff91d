/*
 * Drives the app's start-up screens under Robolectric through the App helper: first-run setup, PIN
 * unlock and reset, locking after time in the background, login, signup, setup codes and server
 * notices. Each test sets up its state by writing SwipePreferences through App.prefs() and saving
 * them before launch. It then checks the current activity, the text on screen and what ended up in
 * the preferences. Several tests reset the preferences and launch a second App, so that a flow can
 * be repeated from a fresh start. Login, signup and setup-code answers come from outside the app,
 * so the accounts, passwords and codes typed here must match what those answers expect.
 */
package com.belmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own App and no
     * test sees another's launched activities.
     */
    final App _app = new App();

    @Test
    public void aNewTerminalStartsAtSetupsLoginAndSignupForm() {
        _app.launch();
        assertTrue(_app.current() instanceof SetupActivity);
        assertEquals(View.VISIBLE, _app.current().findViewById(R.id.signup_form).getVisibility());
        String screen = _app.screen();
        assertTrue(screen, screen.contains("Log in to your Terminal account"));
        // The device ID is read from the same preferences the setup screen uses, so the form must
        // show exactly that stored ID.
        assertTrue(screen, screen.contains(App.prefs().getDeviceID()));
    }

    @Test
    public void theRightPinUnlocksAndAWrongOneOffersToResetEverySetting() {
        // The PIN and merchant name are saved before launch, so launch finds a PIN lock and opens
        // StartupActivity instead of setup; the merchant name is there so the reset below can be
        // seen to clear it.
        App.prefs().setPinLock("2468");
        App.prefs().setMerchantName("Corner Shop");
        App.prefs().save();
        _app.launch();
        assertTrue(_app.current() instanceof StartupActivity);

        _app.type(R.id.pin, "1111");
        _app.click(R.id.unlock_button);
        // If no dialog was shown, the expected title is compared with null and the test fails
        // cleanly, instead of shadowTitle throwing on a missing dialog.
        assertEquals("Incorrect PIN", ShadowDialog.getLatestDialog() == null ? null : shadowTitle());
        // The wrong-PIN dialog's negative button leads to the reset confirmation, and that
        // dialog's positive button clears every setting, the PIN lock and the merchant name
        // included.
        _app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Reset all settings", shadowTitle());
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(App.prefs().hasPinLock());
        assertNull(App.prefs().getMerchantName());

        App.prefs().setPinLock("2468");
        App.prefs().save();
        // A second App launches from scratch with the restored PIN, so the right PIN is tried on a
        // fresh unlock screen rather than on whatever the first App is showing after the reset.
        App again = new App();
        again.launch();
        again.type(R.id.pin, "2468");
        again.click(R.id.unlock_button);
        // Nothing in this test finished setup, so a correct PIN passes on to SetupActivity rather
        // than to the terminal.
        assertTrue(again.current() instanceof SetupActivity);
    }

    /**
     * Reads the title through the Robolectric shadow of App.dialog(). The cast throws if that
     * dialog is not an AlertDialog, and String.valueOf turns a null title into the text null.
     */
    static String shadowTitle() {
        return String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) App.dialog()).getTitle());
    }

    @Test
    public void fiveSecondsInTheBackgroundLockTheTerminal() throws InterruptedException {
        _app.login("merchant@cornershop.example", "shop-password");
        assertTrue(_app.current() instanceof TerminalActivity);
        // The PIN is set only after login, so the login itself is not stopped at the unlock
        // screen; only the later resume meets the lock.
        App.prefs().setPinLock("2468");
        App.prefs().save();

        _app.controller().pause();
        // Sleeps half a second past LOCK_AFTER_TIME_ELAPSED, so the time in the background is
        // clearly over the limit when resume checks it. The sleep is real time, so this test
        // always takes at least that long.
        Thread.sleep(BaseActivity.Share.LOCK_AFTER_TIME_ELAPSED + 500);
        _app.controller().resume();
        _app.settle();
        assertTrue(_app.current() instanceof StartupActivity);
    }

    @Test
    public void loginTakesTheAccountsGatewayAndCompanyToTheTerminal() {
        _app.launch();
        _app.type(R.id.login_email, "merchant@cornershop.example");
        _app.type(R.id.login_password, "shop-password");
        _app.click(R.id.login_button);
        // A successful login first shows a notice about where card data is sent. Only its positive
        // button finishes setup and opens the terminal.
        assertTrue(_app.screen(), _app.screen().contains("Card data is sent to your payment gateway"));
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(_app.current() instanceof TerminalActivity);
        SwipePreferences prefs = App.prefs();
        assertEquals("merchant@cornershop.example", prefs.getSetupEmail());
        assertTrue(prefs.getFinishedSetup());
        // The gateway type, login, password and currency all come from the login answer, because
        // this test never types them.
        assertEquals("nmi", prefs.getGatewayType());
        assertEquals("cornershop", prefs.getGatewayLogin());
        assertEquals("gateway-secret", prefs.getGatewayPassword());
        assertEquals("USD", prefs.getGatewayCurrency());
        assertEquals("Terminal — Corner Shop", _app.current().getTitle().toString());
    }

    @Test
    public void signupConfirmsTheEmailAndCreatesTheAccount() {
        // System.nanoTime makes the address unique for each run, so the first signup always
        // creates a new account. The second signup below then reuses the same address on purpose.
        String email = "new" + System.nanoTime() + "@shop.example";
        _app.launch();
        _app.type(R.id.signup_first_name, "Ann");
        _app.type(R.id.signup_last_name, "Lee");
        _app.type(R.id.signup_phone_number, "5551234");
        _app.type(R.id.signup_email, email);
        _app.click(R.id.signup_button);
        assertTrue(_app.screen(), _app.screen().contains("Is " + email + " your email address?"));
        // The first positive button confirms the email address; the second accepts the dialog that
        // follows, before the terminal opens.
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(_app.current() instanceof TerminalActivity);
        assertEquals(email, App.prefs().getSetupEmail());

        // Resetting the preferences sends the new App back to the signup form. Signing up again
        // with the same address must then be refused, because the first signup already created
        // that account.
        App.prefs().resetToDefaults();
        App again = new App();
        again.launch();
        again.type(R.id.signup_first_name, "Ann");
        again.type(R.id.signup_last_name, "Lee");
        again.type(R.id.signup_phone_number, "5551234");
        again.type(R.id.signup_email, email);
        again.click(R.id.signup_button);
        again.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        again.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.screen(), again.screen().contains("An account with this email already exists."));
    }

    @Test
    public void blankFieldsAndAWrongPasswordAreRefused() {
        _app.launch();
        _app.type(R.id.login_email, "merchant@cornershop.example");
        _app.click(R.id.login_button);
        // Only the email is filled in, so the blank-field check refuses the login before anything
        // is sent; its dialog is closed with the neutral button.
        assertTrue(_app.screen(), _app.screen().contains("Please fill in every field."));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        _app.type(R.id.login_password, "wrong");
        _app.click(R.id.login_button);
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(_app.screen(), _app.screen().contains("The server answered: The email or password is not correct."));
        // A refused login must leave setup unfinished, so the next launch still starts at setup.
        assertFalse(App.prefs().getFinishedSetup());
    }

    @Test
    public void aSetupCodeIsLookedUpFirst() {
        _app.launch();
        _app.type(R.id.login_email, "merchant@cornershop.example");
        _app.type(R.id.login_password, "shop-password");
        SetupActivity setup = (SetupActivity) _app.current();
        // setupApp is called straight on the activity after the email and password are typed, and
        // it opens a prompt for a setup code. codeField then finds the text box in that prompt.
        setup.setupApp(AppType.UCHARGE);
        _app.settle();
        // An unknown code brings up a Bad setup code dialog. After that is dismissed, the test
        // expects the code prompt to be the current dialog again, which is why codeField is looked
        // up a second time.
        codeField().setText("NO-SUCH-CODE");
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bad setup code", shadowTitle());
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        codeField().setText("CORNER-2026");
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // One positive click submits the code and the next accepts the dialog that follows. Only
        // then is the terminal open and the code stored.
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(_app.current() instanceof TerminalActivity);
        assertEquals("CORNER-2026", App.prefs().getSetupCode());
    }

    /**
     * Returns the first EditText in the current dialog's view tree, or null if it has none; a null
     * makes the setText calls in the test throw.
     */
    static EditText codeField() {
        return findEdit(App.dialog().getWindow().getDecorView());
    }

    /**
     * Searches the view tree depth-first, children in order, and returns the first EditText it
     * meets. A leaf that is not an EditText, or a group with none inside, gives null.
     */
    static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theServersMessageAlertAndKillEachShowTheirDialog() {
        _app.login("news@cornershop.example", "shop-password");
        // For this account the message dialog comes before the terminal. Once it is closed with
        // the neutral button, the terminal shows the account's alert.
        assertTrue(_app.screen(), _app.screen().contains("Welcome back: our support hours have changed."));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(_app.current() instanceof TerminalActivity);
        assertTrue(_app.screen(), _app.screen().contains("Card fees change next month."));

        // The preferences are reset so the second App starts at setup again. A closed account's
        // login then shows the closing message and stays on SetupActivity.
        App.prefs().resetToDefaults();
        App closed = new App();
        closed.login("closed@cornershop.example", "shop-password");
        assertTrue(closed.screen(), closed.screen().contains("This account has been closed."));
        assertTrue(closed.current() instanceof SetupActivity);
    }
}
