/*
 * Checks the transaction history screen: charges made on the terminal appear newest first, and a
 * row click opens a dialog that voids on an empty amount or refunds the entered amount. The row
 * text then records the outcome. Other cases cover a logged sale with no gateway id, a new account
 * with no transactions, and a reload refused by the server. Each test gets its own App and logs in
 * or signs up before acting.
 */
package com.belmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welrinix.ifterminal.TerminalApplication;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    final App _app = new App();

    /**
     * Amounts are typed in cents, so "1250" is charged as $12.50. The buyer's names go straight
     * onto the shared request, and the neutral button closes the result dialog before the next
     * step.
     */
    void charge(String amount, String description) {
        _app.type(R.id.card_number, "4111111111111111");
        _app.type(R.id.expiration, "1230");
        _app.type(R.id.amount, amount);
        _app.type(R.id.description, description);
        TerminalApplication.getInstance().getRequest().setFirstName("Ann");
        TerminalApplication.getInstance().getRequest().setLastName("Lee");
        _app.click(R.id.green_button);
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
    }

    void openHistory() {
        shadowOf(_app.current()).clickMenuItem(R.id.history);
        _app.settle();
    }

    ListView list() {
        ListView list = ((HistoryActivity) _app.current()).getListView();
        // populateItems creates the row views so that later item clicks and lookups find the rows.
        shadowOf(list).populateItems();
        return list;
    }

    @SuppressWarnings("unchecked")
    String row(int position) {
        Map<String, Object> item = (Map<String, Object>) list().getItemAtPosition(position);
        // Joins name, goods and formatted amount with " | "; once a void or refund is done, the
        // amount text also carries a note about it.
        return item.get("name") + " | " + item.get("goods") + " | " + item.get("amt_formatted");
    }

    void voidOrRefund(int position, String amount) {
        shadowOf(list()).performItemClick(position);
        _app.settle();
        // Empty text asks for a void, and a decimal amount such as "5.00" asks for a refund of
        // that amount.
        StartupTest.findEdit(App.dialog().getWindow().getDecorView()).setText(amount);
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void chargesAreListedAndCanBeVoidedOrRefunded() {
        _app.login("merchant@cornershop.example", "shop-password");
        charge("1250", "Two coffees");
        charge("2000", "Cake");
        openHistory();
        // Rows are newest first, so the second charge is at position 0.
        assertEquals("Ann Lee | Cake | $20.00", row(0));
        assertEquals("Ann Lee | Two coffees | $12.50", row(1));
        assertTrue(((String) ((Map<?, ?>) list().getItemAtPosition(0)).get("date_formatted")).length() > 0);

        voidOrRefund(0, "");
        assertTrue(_app.screen(), _app.screen().contains("The transaction was voided."));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Ann Lee | Cake | $20.00 voided", row(0));

        // Refunding 5.00 of 12.50 leaves a balance of 7.50, so the 10.00 refund below is refused.
        voidOrRefund(1, "5.00");
        assertTrue(_app.screen(), _app.screen().contains("Refunded 5.00."));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Ann Lee | Two coffees | $12.50 refunded $5.00", row(1));

        voidOrRefund(1, "10.00");
        assertTrue(_app.screen(), _app.screen().contains("Refund amount may not exceed the transaction balance"));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The row at 0 was voided above, so a second void is refused.
        voidOrRefund(0, "");
        assertTrue(_app.screen(), _app.screen().contains("Transaction already voided"));
    }

    @Test
    public void aTransactionWithNoGatewayIdCannotBeRefunded() throws Exception {
        _app.login("merchant@cornershop.example", "shop-password");
        TerminalApplication.getInstance().getTransactionLog().addMockTransaction(true, 700, 0, 0, 0, new Date(), "Visa", "1111",
                "Cash", "Sale", null, null, null, null, null, null, null, null, "Recorded by hand", null, null, null, 0, 0, false);
        // syncNextTransaction is private on SwipeApplication, so it is reached by reflection and
        // run once to process the hand-added entry before the history opens.
        java.lang.reflect.Method tick = SwipeApplication.class.getDeclaredMethod("syncNextTransaction");
        tick.setAccessible(true);
        tick.invoke(TerminalApplication.getInstance());
        _app.settle();
        openHistory();
        // The mock entry's 700 shows as $7.00.
        assertEquals("Cash Sale | Recorded by hand | $7.00", row(0));
        shadowOf(list()).performItemClick(0);
        _app.settle();
        assertTrue(_app.screen(), _app.screen().contains("This transaction cannot be voided or refunded."));
    }

    @Test
    public void aNewAccountHasNoTransactionsAndAnUnknownDeviceGetsTheHistoryError() {
        _app.signup();
        openHistory();
        // A freshly signed-up account shows the no-transactions view in place of the list.
        assertEquals(View.VISIBLE, _app.current().findViewById(R.id.no_transactions).getVisibility());
        assertEquals(View.GONE, list().getVisibility());

        // A wrong verify code makes the reload fail with the server error.
        App.prefs().setVerifyCode("wrong");
        App.prefs().save();
        shadowOf(_app.current()).clickMenuItem(R.id.reload_history);
        _app.settle();
        assertTrue(_app.screen(), _app.screen().contains("Server error"));
    }
}
