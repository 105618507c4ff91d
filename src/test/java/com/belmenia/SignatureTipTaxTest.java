/*
 * Checks how tax, tips and a required signature shape a sale on the terminal. Settings are turned
 * on through the preference screens or written straight to prefs. The terminal then shows tax and
 * total as the amount is typed, and the signature screen offers tips and takes a drawn signature.
 * The logged sale carries signature, tip and tax. Helpers open settings from the terminal, return
 * to it by finishing activities, and draw a stroke on the SignatureView.
 */
package com.belmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welrinix.ifterminal.SignatureView;
import com.welrinix.ifterminal.TerminalApplication;
import com.welrinix.ifterminal.TransactionLogEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureTipTaxTest {

    final App _app = new App();

    @Before
    public void logIn() {
        _app.login("merchant@cornershop.example", "shop-password");
    }

    void openSettings(String key) {
        _app.click(R.id.amount);
        org.robolectric.Shadows.shadowOf(_app.current()).clickMenuItem(R.id.settings);
        _app.settle();
        // A null key leaves the main settings screen open; otherwise the preference with that key
        // is clicked as well.
        if (key != null) {
            _app.clickPreference(key);
        }
    }

    void back() {
        // Finishes activities one at a time until the terminal is on top, however deep the
        // settings went.
        while (!(_app.current() instanceof TerminalActivity)) {
            _app.current().finish();
            _app.settle();
        }
    }

    void sign() {
        SignatureView view = (SignatureView) _app.current().findViewById(R.id.signature_view);
        long now = SystemClock.uptimeMillis();
        // Four points form one stroke: the first is sent as ACTION_DOWN, the last as ACTION_UP and
        // the rest as ACTION_MOVE. They are 10 ms apart with one shared down time, so the view
        // records a non-empty path.
        float[][] stroke = { { 20, 40 }, { 60, 70 }, { 120, 50 }, { 180, 90 } };
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, action, stroke[i][0], stroke[i][1], 0));
        }
    }

    @Test
    public void aSignedTippedTaxedSaleCarriesSignatureTipAndTax() {
        openSettings("Tax");
        _app.clickPreference("TaxEnabled");
        _app.enterPreference("TaxRate", "8.25");
        back();
        openSettings("Tips");
        _app.clickPreference("AcceptTips");
        back();
        openSettings(null);
        _app.clickPreference("RequireSignature");
        back();

        _app.type(R.id.card_number, "4111111111111111");
        _app.type(R.id.expiration, "1230");
        _app.type(R.id.amount, "2000");
        // Tax is 8.25% of $20.00, which is $1.65, for a total of $21.65.
        assertEquals("$1.65", _app.text(R.id.tax_amount));
        assertEquals("$21.65", _app.text(R.id.total_amount));
        // With signatures required, the main button reads Signature until the sale is signed, then
        // Charge.
        assertEquals("Signature", _app.text(R.id.green_button));
        TerminalApplication.getInstance().getRequest().setFirstName("Ann");
        TerminalApplication.getInstance().getRequest().setLastName("Lee");

        _app.click(R.id.green_button);
        assertTrue(_app.current() instanceof SignatureActivity);
        assertEquals("ANN LEE", _app.text(R.id.signature_name));
        assertEquals(View.VISIBLE, _app.current().findViewById(R.id.card_logo).getVisibility());
        assertEquals("18%", _app.text(R.id.medium_tip_percent));
        // The 18% medium tip is taken on the $20.00 before tax, giving $3.60, so the signed total
        // is 20.00 + 1.65 + 3.60 = $25.25.
        assertEquals("$3.60", _app.text(R.id.medium_tip_amount));
        _app.click(R.id.medium_tip_button);
        assertEquals("$25.25", _app.text(R.id.signature_total));
        sign();
        assertFalse(((SignatureView) _app.current().findViewById(R.id.signature_view)).getSignaturePath().isEmpty());
        _app.click(R.id.done_button);

        assertEquals("Charge", _app.text(R.id.green_button));
        _app.click(R.id.green_button);
        assertTrue(_app.screen(), _app.screen().contains("Approved: $25.25"));
        TransactionLogEntry entry = ChargeTest.newest();
        assertNotNull(entry.getSignatureData());
        assertEquals("$3.60", entry.getTipAmount().formattedAmountPretty());
        assertEquals("$1.65", entry.getTaxAmount().formattedAmountPretty());
        assertNotNull(entry.getSyncId());
    }

    @Test
    public void clearEmptiesTheSignatureAndChangingTheAmountAfterSigningAsksFirst() {
        App.prefs().setRequireSignature(true);
        App.prefs().save();
        _app.click(R.id.green_button);
        // With signatures required, an empty amount is refused before the signature screen opens.
        assertTrue(_app.screen(), _app.screen().contains("Enter an amount before signing."));
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        _app.type(R.id.amount, "500");
        _app.click(R.id.green_button);
        sign();
        _app.click(R.id.clear_button);
        assertTrue(((SignatureView) _app.current().findViewById(R.id.signature_view)).getSignaturePath().isEmpty());
        sign();
        _app.click(R.id.done_button);
        assertEquals("Charge", _app.text(R.id.green_button));

        // Moving focus to the amount after signing asks first, because a changed amount clears the
        // signature; confirming also sets the button back to Signature.
        _app.current().findViewById(R.id.amount).requestFocus();
        _app.settle();
        assertTrue(_app.screen(), _app.screen().contains("Changing the amount clears the signature."));
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(TerminalApplication.getInstance().getRequest().hasSignature());
        assertEquals("Signature", _app.text(R.id.green_button));
    }

    @Test
    public void theTaxToggleAndARejectedRateChangeTheTax() {
        App.prefs().setTaxEnabled(true);
        App.prefs().setTaxRate(new java.math.BigDecimal("10"));
        App.prefs().save();
        // resetTaxMode makes the app pick up the prefs written directly above.
        TerminalApplication.getInstance().resetTaxMode();
        _app.type(R.id.amount, "1000");
        // 10% of $10.00 is $1.00; the toggle turns tax off for this sale and then back on.
        assertEquals("$1.00", _app.text(R.id.tax_amount));
        _app.click(R.id.toggle_tax_button);
        assertEquals("$0.00", _app.text(R.id.tax_amount));
        assertEquals("$10.00", _app.text(R.id.total_amount));
        _app.click(R.id.toggle_tax_button);
        assertEquals("$1.00", _app.text(R.id.tax_amount));

        openSettings("Tax");
        // A rate of 100.5 is not taken, and the tax then shows $0.00.
        _app.enterPreference("TaxRate", "100.5");
        back();
        assertEquals("$0.00", _app.text(R.id.tax_amount));

        TerminalApplication app = TerminalApplication.getInstance();
        App.prefs().setTaxRate(null);
        app.setTaxEnabled(true);
        // With no stored rate and a temporary rate that is not a number, applying tax leaves the
        // request with no tax rate.
        app.setTempTaxRate("ten");
        app.applyTax();
        assertNull(app.getRequest().getTaxRate());
        App.prefs().setGeolocation(true);
        // Storing a GPS rate with geolocation on means no GPS update is needed right after.
        App.prefs().updateGpsTaxRate(new java.math.BigDecimal("8"), 40.7, -74, 10);
        assertFalse(app.gpsTaxRateNeedsUpdating());
    }

    @Test
    public void aTipPercentOutOfRangeIsRefused() {
        openSettings("Tips");
        _app.clickPreference("AcceptTips");
        // 150 is outside 0 to 100, so the medium tip stays at 18 and an error is shown; 25 is then
        // accepted.
        _app.enterPreference("MediumTip", "150");
        assertTrue(_app.screen(), _app.screen().contains("A tip is a whole percent from 0 to 100."));
        assertEquals(18, App.prefs().getMediumTip());
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        _app.enterPreference("MediumTip", "25");
        assertEquals(25, App.prefs().getMediumTip());
    }
}
