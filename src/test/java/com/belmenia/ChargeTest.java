/*
 * End-to-end checks of keyed sales on the terminal screen, each run through App on Robolectric
 * after logging in. Fields are typed and the green button is clicked, then the results are read
 * from the screen text and from the application's transaction log. The cases cover approval and
 * sync, a declined card, field errors, no gateway login, a missed sync that is retried, location
 * capture and the menu's screens.
 */
package com.belmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;

import com.welrinix.ifterminal.TerminalApplication;
import com.welrinix.ifterminal.TransactionLog;
import com.welrinix.ifterminal.TransactionLogEntry;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChargeTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh App, whose constructor
     * resets the shared state a new process would start without.
     */
    final App _app = new App();

    @Before
    public void logIn() {
        _app.login("merchant@cornershop.example", "shop-password");
    }

    /**
     * Each type call settles the app, so one field's formatting is applied before the next field
     * is typed; the CVV, ZIP and description are the same in every sale.
     */
    void keySale(String card, String expiration, String amount) {
        _app.type(R.id.card_number, card);
        _app.type(R.id.expiration, expiration);
        _app.type(R.id.amount, amount);
        _app.type(R.id.cvv, "123");
        _app.type(R.id.zip, "12345");
        _app.type(R.id.description, "Two coffees");
    }

    static TransactionLog log() {
        return TerminalApplication.getInstance().getTransactionLog();
    }

    /**
     * Index 0 is taken as the most recent entry.
     */
    static TransactionLogEntry newest() {
        return log().getAllAsObjects().get(0);
    }

    @Test
    public void anApprovedKeyedSaleIsLoggedAndSynced() {
        // The amount is typed as cents: "1250" shows as $12.50.
        keySale("4111 1111 1111 1111", "12/30", "1250");
        assertEquals("4111 1111 1111 1111", _app.text(R.id.card_number));
        assertEquals("$12.50", _app.text(R.id.amount));
        assertEquals("$12.50", _app.text(R.id.total_amount));
        assertEquals("subtotal (USD)", _app.text(R.id.subtotal_subtext));

        _app.click(R.id.green_button);
        String screen = _app.screen();
        assertTrue(screen, screen.contains("Approved: $12.50"));
        TransactionLogEntry entry = newest();
        assertTrue(entry.getApproved());
        assertTrue(screen, screen.contains("Transaction ID: " + entry.getGatewayTransactionId() + "\nAuthorization code: "
                + entry.getAuthorizationCode() + "\nAVS: Z\nCVV: M"));
        assertEquals("1111", entry.getCardLastFour());
        assertEquals("Two coffees", entry.getDescription());
        assertNotNull(entry.getSyncId());
        // A fully synced log answers null here, not an empty array.
        assertNull(log().getIdsNeedingSync());

        // The neutral button closes the result and clears the form for the next sale.
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", _app.text(R.id.card_number));
        assertEquals("", _app.text(R.id.amount));
    }

    @Test
    public void aTestTransactionNoticeClosedWithBackIsNotShownAgain() {
        keySale("4111111111111111", "1230", "500");
        _app.click(R.id.green_button);
        TransactionActivity terminal = (TransactionActivity) _app.current();
        // The approval dialog is dismissed, then the test-transaction notice is shown by hand and
        // cancelled as the back key would cancel it; afterwards no task may be left pending.
        App.dialog().dismiss();
        terminal.showDialog(R.id.test_transaction_detected_dialog);
        App.dialog().cancel();
        _app.settle();
        assertNull(terminal._pendingTask);
    }

    @Test
    public void aDeclinedCardShowsTheGatewaysMessage() {
        keySale("4000000000000002", "1230", "500");
        _app.click(R.id.green_button);
        assertTrue(_app.screen(), _app.screen().contains("DECLINE (200)"));
        // A decline writes nothing to the log.
        assertEquals(0, log().count());
    }

    @Test
    public void fieldErrorsAreListedAndNothingIsSent() {
        // An empty card number, a three-digit expiration and an empty amount give one message
        // each, in that order.
        keySale("", "123", "");
        _app.click(R.id.green_button);
        String screen = _app.screen();
        assertTrue(screen, screen.contains("Enter an amount.\nEnter a valid expiration date.\nEnter a valid card number."));
        assertEquals(0, log().count());
    }

    @Test
    public void withNoGatewayTheChargeLeadsToTheGatewaySettings() {
        // Clearing the gateway login makes the charge prompt for setup instead of sending the
        // sale.
        App.prefs().setGatewayLogin(null);
        App.prefs().save();
        keySale("4111111111111111", "1230", "500");
        _app.click(R.id.green_button);
        assertTrue(_app.screen(), _app.screen().contains("Set up your payment gateway before you charge."));
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(_app.current() instanceof ConfigureGatewayPreferenceActivity);
        assertEquals(0, log().count());
    }

    @Test
    public void aSaleTheSyncMissedGoesWithTheNextTimerTick() throws Exception {
        String verifyCode = App.prefs().getVerifyCode();
        // A wrong verify code makes the sync after the sale fail, which leaves one unsynced entry.
        App.prefs().setVerifyCode("wrong");
        App.prefs().save();
        keySale("4111111111111111", "1230", "500");
        _app.click(R.id.green_button);
        assertNull(newest().getSyncId());
        assertEquals(1, log().getIdsNeedingSync().length);

        App.prefs().setVerifyCode(verifyCode);
        App.prefs().save();
        // The timer's private callback is called directly through reflection. It is declared on
        // SwipeApplication, so the application instance must be a SwipeApplication.
        Method tick = SwipeApplication.class.getDeclaredMethod("syncNextTransaction");
        tick.setAccessible(true);
        tick.invoke(TerminalApplication.getInstance());
        _app.settle();
        assertNotNull(newest().getSyncId());
        assertNull(log().getIdsNeedingSync());
    }

    @Test
    public void withGeolocationOnTheSaleCarriesTheLocation() {
        App.prefs().setGeolocation(true);
        App.prefs().save();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and the fix delivered before the sale, so the charge has a
        // location to attach.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);

        keySale("4111111111111111", "1230", "500");
        _app.click(R.id.green_button);
        assertEquals(40.7128, newest().getGpsLatitude(), 1e-6);
        assertEquals(-74.006, newest().getGpsLongitude(), 1e-6);
    }

    @Test
    public void theMenuOpensSettingsHistorySignatureAndProducts() {
        _app.type(R.id.amount, "500");
        // items and screens pair by index; each screen is finished so that the next menu click
        // starts from the terminal again.
        int[] items = { R.id.signature, R.id.products, R.id.settings, R.id.history };
        Class<?>[] screens = { SignatureActivity.class, ProductsActivity.class, SwipePreferenceActivity.class, HistoryActivity.class };
        for (int i = 0; i < items.length; i++) {
            TerminalActivity terminal = (TerminalActivity) _app.current();
            shadowOf(terminal).clickMenuItem(items[i]);
            _app.settle();
            assertEquals(_app.screen(), screens[i], _app.current().getClass());
            _app.current().finish();
            _app.settle();
        }
    }
}
