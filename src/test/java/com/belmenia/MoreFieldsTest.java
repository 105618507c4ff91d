/*
 * Covers the screen of extra sale fields opened by the terminal's More button. Typed values come
 * back to the terminal, show again when the screen reopens and end up on the logged sale. A picked
 * contact fills name, email and phone, answered through ContactsProvider. Recurring settings are
 * checked before any charge, and without a gateway password More stays on the terminal with a
 * prompt. Every test logs in first.
 */
package com.belmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.Spinner;

import com.welrinix.ifterminal.TransactionLogEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreFieldsTest {

    final App _app = new App();

    @Before
    public void logIn() {
        _app.login("merchant@cornershop.example", "shop-password");
    }

    void back() {
        // Finishing the current activity returns to the one below it, here the terminal.
        _app.current().finish();
        _app.settle();
    }

    @Test
    public void everyFieldGoesIntoTheSaleAndShowsAgain() {
        _app.click(R.id.more_button);
        assertTrue(_app.current() instanceof MoreFieldsActivity);
        assertEquals(View.GONE, _app.current().findViewById(R.id.recurring_options).getVisibility());
        // fields and values are parallel arrays: values[i] is typed into fields[i], so both must
        // keep the same length and order.
        int[] fields = { R.id.more_fields_first_name, R.id.more_fields_last_name, R.id.more_fields_email, R.id.more_fields_phone,
                R.id.more_fields_customer_id, R.id.more_fields_company, R.id.more_fields_address, R.id.more_fields_city,
                R.id.more_fields_state, R.id.more_fields_zip, R.id.more_fields_country, R.id.more_fields_invoice_num,
                R.id.more_fields_po_num, R.id.more_fields_description };
        String[] values = { "Ann", "Lee", "ann@lee.example", "5551234", "C-7", "Lee Bakery", "1 Main St", "Springfield", "IL",
                "62701", "US", "INV-42", "PO-9", "Cake order" };
        for (int i = 0; i < fields.length; i++) {
            _app.type(fields[i], values[i]);
        }
        back();
        // The description typed on the extra screen is copied into the terminal's description
        // field.
        assertEquals("Cake order", _app.text(R.id.description));
        _app.click(R.id.more_button);
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], _app.text(fields[i]));
        }
        back();

        _app.type(R.id.card_number, "4111111111111111");
        _app.type(R.id.expiration, "1230");
        // The amount is in cents: "4200" is approved as $42.00.
        _app.type(R.id.amount, "4200");
        _app.click(R.id.green_button);
        assertTrue(_app.screen(), _app.screen().contains("Approved: $42.00"));
        TransactionLogEntry entry = ChargeTest.newest();
        assertEquals("Lee Bakery", entry.getCompany());
        assertEquals("1 Main St", entry.getAddress());
        assertEquals("INV-42", entry.getInvoiceNumber());
        assertEquals("PO-9", entry.getPONumber());
        assertEquals("C-7", entry.getCustomerNumber());
        // The entry's name joins the first and last name with a space.
        assertEquals("Ann Lee", entry.getName());
    }

    @Test
    public void aPickedContactFillsNameEmailAndPhone() {
        // The provider must be set up before rows are added, because its onCreate empties the
        // shared rows.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // In the structured name row, data1 is the display name, data2 the given name and data3
        // the family name; the last two fill first and last name.
        ContactsProvider.add("7", StructuredName.CONTENT_ITEM_TYPE, "Bo Chen", "Bo", "Chen");
        ContactsProvider.add("7", Email.CONTENT_ITEM_TYPE, "bo@chen.example");
        ContactsProvider.add("7", Phone.CONTENT_ITEM_TYPE, "5559876");
        _app.click(R.id.more_button);
        MoreFieldsActivity more = (MoreFieldsActivity) _app.current();
        shadowOf(more).clickMenuItem(R.id.contact);
        Intent pick = shadowOf(more).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Pausing before delivering the result and resuming after follows the lifecycle an
        // activity goes through when a picked result comes back.
        _app.controller().pause();
        shadowOf(more).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        _app.controller().resume();
        assertEquals("Bo", _app.text(R.id.more_fields_first_name));
        assertEquals("Chen", _app.text(R.id.more_fields_last_name));
        assertEquals("bo@chen.example", _app.text(R.id.more_fields_email));
        assertEquals("5559876", _app.text(R.id.more_fields_phone));
    }

    void useAcceptiva() {
        // Selects the gateway type under which the recurring options are shown, as the test below
        // checks.
        App.prefs().setGatewayType("acceptiva");
        App.prefs().setGatewayLogin("DEVELOPER_LOGIN_1");
        App.prefs().setGatewayPassword("merchant-code");
        App.prefs().save();
    }

    @Test
    public void theRecurringRulesReportEachBadOrConflictingField() {
        useAcceptiva();
        _app.click(R.id.more_button);
        assertEquals(View.VISIBLE, _app.current().findViewById(R.id.recurring_options).getVisibility());
        _app.type(R.id.more_fields_recurring_start_date, "01/15/2027");
        back();
        _app.type(R.id.card_number, "4111111111111111");
        _app.type(R.id.expiration, "1230");
        _app.type(R.id.amount, "1000");
        _app.click(R.id.green_button);
        // A start date with no recurring frequency counts as a one-time sale and is refused; the
        // zero log count shows nothing was charged.
        assertTrue(_app.screen(), _app.screen().contains("A one-time sale has no start date."));
        assertEquals(0, ChargeTest.log().count());
        _app.clickDialogButton(android.content.DialogInterface.BUTTON_NEUTRAL);

        _app.click(R.id.more_button);
        ((Spinner) _app.current().findViewById(R.id.more_fields_recurring_frequency)).setSelection(3);
        // Each bad value adds its own line: "1/15/27" is not MM/DD/YYYY, "100" lacks the 0.00
        // form, and setting both end count and end amount conflicts. The messages are joined with
        // newlines in that order.
        _app.type(R.id.more_fields_recurring_start_date, "1/15/27");
        _app.type(R.id.more_fields_recurring_end_count, "12");
        _app.type(R.id.more_fields_recurring_end_amount, "100");
        back();
        _app.click(R.id.green_button);
        String screen = _app.screen();
        assertTrue(screen, screen.contains("Enter the start date as MM/DD/YYYY.\nEnter the end amount as 0.00.\n"
                + "Choose only one of end count, end amount and end date."));
        assertEquals(0, ChargeTest.log().count());
    }

    @Test
    public void withNoGatewayMoreAsksForTheGatewaySettings() {
        // With no gateway password, the More button does not leave the terminal and asks for
        // gateway setup instead.
        App.prefs().setGatewayPassword(null);
        App.prefs().save();
        _app.click(R.id.more_button);
        assertTrue(_app.current() instanceof TerminalActivity);
        assertTrue(_app.screen(), _app.screen().contains("Set up your payment gateway before you charge."));
    }
}
