package com.welrinix.ifterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.starmicronics.stario.PortInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The printer and the card reader, through the library's managers and the devices' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    final List<String> _events = new ArrayList<>();

    void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 200 && _events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(_events.toString(), count, _events.size());
    }

    PortInfo _found;

    final StarPrinterListener _printerListener = new StarPrinterListener() {
        public void printerOnline() { _events.add("online"); }
        public void errorOccurred(String message) { _events.add("error " + message); }
        public void printerConfigured(boolean success) { _events.add("configured " + success); }
        public void foundPrinters(List<PortInfo> printers) { _found = printers.get(0); _events.add("found " + _found.getPortName()); }
        public void printComplete() { _events.add("printed"); }
    };

    @Test
    public void theStarPrinterIsFoundConfiguredOnlineAndPrintsItsRasterBytes() throws Exception {
        File port = File.createTempFile("printer", ".bin");
        System.setProperty("star.printer.file", port.getPath());
        Preferences prefs = TerminalApplication.getInstance().getPrefs();
        new StarPrinterManager(prefs, _printerListener).findPrinters();
        waitFor(1);
        assertEquals("found TCP:StandInPrinter", _events.get(0));
        prefs.setStarPrinterPortName(null);
        new StarPrinterManager(prefs, _printerListener).printBitmap(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888));
        waitFor(2);
        assertEquals("error " + Utils.getString(R.string.unable_to_print_receipt, "Failed to create port."), _events.get(1));
        _events.remove(1);

        prefs.setStarPrinterPortName(_found.getPortName());
        prefs.save();
        new StarPrinterManager(prefs, _printerListener).configurePrinter(_found.getModelName(), prefs);
        waitFor(2);
        assertEquals("configured true", _events.get(1));
        StarPrinterManager printer = new StarPrinterManager(prefs, _printerListener);
        printer.checkPrinterStatus();
        waitFor(3);
        assertEquals("online", _events.get(2));

        Bitmap receipt = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        new Canvas(receipt).drawColor(Color.WHITE);
        receipt.setPixel(0, 0, Color.BLACK);
        receipt.setPixel(9, 1, Color.BLACK);
        new StarPrinterManager(prefs, _printerListener).printBitmap(receipt);
        waitFor(4);
        assertEquals("printed", _events.get(3));
        String printed = new String(Files.readAllBytes(port.toPath()), "ISO-8859-1");
        assertTrue(printed, printed.startsWith("\u001b*rA"));
        assertTrue(printed, printed.contains("b\u0001\u0000\u0080b\u0002\u0000\u0000\u0040"));
        assertTrue(printed, printed.endsWith("\u001b*rB"));
        System.clearProperty("star.printer.file");
    }

    final SwipeListener _swipeListener = new SwipeListener() {
        public void onStateChanged(UnimagSwipeManager.ConnectionState state) { _events.add(state.name()); }
        public void onReadingCard() { _events.add("reading"); }
        public void onSwipe(TrackData trackData) {
            _events.add("swipe " + trackData.getCardNumber() + " " + trackData.getFirstName() + " " + trackData.getLastName() + " " + trackData.getCardExpiration());
        }
        public void onError() { _events.add("error"); }
        public void onTimeout() { _events.add("timeout"); }
        public void onUnsupportedHandset() { _events.add("unsupported"); }
    };

    @Test
    public void theReaderConnectsOncePermittedAndDeliversASwipe() throws Exception {
        File swipe = File.createTempFile("swipe", ".bin");
        System.setProperty("unimag.swipe.file", swipe.getPath());
        UnimagSwipeManager reader = new UnimagSwipeManager(RuntimeEnvironment.getApplication());
        reader.setListener(_swipeListener);
        reader.start();
        waitFor(1);
        assertEquals(UnimagSwipeManager.ConnectionState.NEEDS_PERMISSION, reader.getState());

        reader.setPermission(true);
        for (int i = 0; i < 100 && !reader.isConnected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(UnimagSwipeManager.ConnectionState.CONNECTED, reader.getState());
        assertEquals("UniMag II", reader.getModel());
        assertEquals(String.format("%08X", swipe.getAbsolutePath().hashCode()), reader.getSerial());

        _events.clear();
        Files.write(swipe.toPath(), "%B4111111111111111^LEE/ANN^30121010000000000000?".getBytes());
        waitFor(2);
        assertEquals("reading", _events.get(0));
        assertEquals("swipe 4111111111111111 ANN LEE 1230", _events.get(1));
        assertFalse(new TrackData(null).isValid());
        reader.stop();
        System.clearProperty("unimag.swipe.file");
    }
}
