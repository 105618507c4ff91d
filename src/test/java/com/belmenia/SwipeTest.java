package com.belmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.welrinix.ifterminal.TerminalApplication;
import com.welrinix.ifterminal.TransactionLogEntry;
import com.welrinix.ifterminal.UnimagSwipeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

    /**
     * One card with both tracks. The assertions expect it to show as Visa ending in 1111, expiring
     * 12/30, with the first name ANN.
     */
    static final String SWIPE = "%B4111111111111111^LEE/ANN^30121010000000000000?;4111111111111111=30121010000000000000?";

    final App _app = new App();
    File _swipeFile;

    /**
     * Plugs the stand-in reader in: a swipe file that is empty until a card is swiped.
     */
    @Before
    public void plugInTheReader() throws Exception {
        _swipeFile = File.createTempFile("swipe", ".bin");
        // The property is set before the manager restarts, so the restarted reader watches this
        // test's empty file.
        System.setProperty("unimag.swipe.file", _swipeFile.getPath());
        UnimagSwipeManager reader = TerminalApplication.getInstance().getSwipeManager();
        // stop then start makes the application's one shared manager begin again with the new
        // property in place; that manager outlives any single test.
        reader.stop();
        reader.start();
        // Login comes last, so the terminal opens with the reader already started. Its first
        // prompt asks about the reader, and connect() or the test itself answers it.
        _app.login("merchant@cornershop.example", "shop-password");
    }

    @After
    public void unplug() {
        // System properties are JVM-wide, so this one is cleared to keep later tests from watching
        // a file that is about to be deleted.
        System.clearProperty("unimag.swipe.file");
        _swipeFile.delete();
    }

    UnimagSwipeManager reader() {
        return TerminalApplication.getInstance().getSwipeManager();
    }

    int visibility(int id) {
        return _app.current().findViewById(id).getVisibility();
    }

    void connect() {
        assertTrue(_app.screen(), _app.screen().contains("Is a card reader plugged in?"));
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(UnimagSwipeManager.ConnectionState.CONNECTED, reader().getState());
        assertEquals(View.VISIBLE, visibility(R.id.card_swiper));
    }

    void swipe() throws Exception {
        // Writing the bytes is the swipe. The 300 ms sleep gives the reader time to see the file
        // change before settle is called.
        Files.write(_swipeFile.toPath(), SWIPE.getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(300);
        _app.settle();
    }

    @Test
    public void aSwipedCardIsChargedWithItsTrackData() throws Exception {
        connect();
        swipe();
        assertEquals(View.VISIBLE, visibility(R.id.swiped_entry_line));
        assertEquals(View.GONE, visibility(R.id.keyed_entry_line));
        assertEquals("Visa ending in 1111", _app.text(R.id.card_number_swiped));
        assertEquals("12/30", _app.text(R.id.expiration_swiped));

        // Typing 800 charges $8.00, so the amount field takes cents.
        _app.type(R.id.amount, "800");
        _app.click(R.id.green_button);
        assertTrue(_app.screen(), _app.screen().contains("Approved: $8.00"));
        // ChargeTest.newest() gives the latest log entry, which must be marked as swiped and carry
        // the name and last four digits taken from the track.
        TransactionLogEntry entry = ChargeTest.newest();
        assertTrue(entry.getSwiped());
        assertEquals("ANN", entry.getFirstName());
        assertEquals("1111", entry.getCardLastFour());
        assertTrue(entry.getSyncId() != null);
    }

    @Test
    public void refusingTheReaderKeepsTheKeyedLine() {
        // Answering no to the reader prompt leaves the state at PERMISSION_DENIED, and keyed entry
        // stays in place.
        _app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(UnimagSwipeManager.ConnectionState.PERMISSION_DENIED, reader().getState());
        assertEquals(View.VISIBLE, visibility(R.id.keyed_entry_line));
        assertEquals(View.GONE, visibility(R.id.card_swiper));
    }

    @Test
    public void aReaderErrorIsShownAndADisconnectBringsTheKeyedLineBack() throws Exception {
        connect();
        // Calls the failure callback directly with code 5; the message shows both the code and the
        // text. Closing the dialog clears the manager's last error.
        reader().onReceiveMsgFailureInfo(5, "Swipe too fast");
        _app.settle();
        assertTrue(_app.screen(), _app.screen().contains("Reader error 5: Swipe too fast"));
        _app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertNull(reader().getLastError());

        swipe();
        assertEquals(View.VISIBLE, visibility(R.id.swiped_entry_line));
        // A disconnect after a swipe brings keyed entry back and clears the track data from the
        // shared request, so a later charge cannot use the old swipe.
        reader().onReceiveMsgDisconnected();
        _app.settle();
        assertEquals(View.VISIBLE, visibility(R.id.keyed_entry_line));
        assertEquals(View.GONE, visibility(R.id.swiped_entry_line));
        assertNull(TerminalApplication.getInstance().getRequest().getTrackData());
    }

    @Test
    public void aHeadsetWithNoReaderIsAnUnsupportedHandset() {
        _app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        System.clearProperty("unimag.swipe.file");
        reader().stop();
        reader().start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        _app.settle();
        assertTrue(_app.screen(), _app.screen().contains("The card reader does not work with this phone."));
    }
}
