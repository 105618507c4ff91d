// Stand-in for the IDTech uniMag audio-jack reader SDK. A reader is attached when the system
// property unimag.swipe.file names a file of raw swipe bytes: listening asks for the power-up
// grant, then connects; the version and serial commands answer with the configuration file's
// model and the reader's serial; and while a swipe is awaited, each content written to the file
// after the reader was made is delivered once as a swipe.
package IDTech.MSR.uniMag;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class uniMagReader {

    static final int COMMAND_GET_VERSION = 3;
    static final int COMMAND_GET_SERIAL_NUMBER = 7;
    static final int GRANT_POWERUP = 0;
    static final long SWIPE_POLL_MILLIS = 100;
    static final Pattern MODEL_PATTERN = Pattern.compile("<model>([^<]*)</model>");

    final uniMagReaderMsg _callback;
    String _configurationPath;
    String _model;
    boolean _connected;
    Timer _swipeTimer;
    long _deliveredSwipe;

    public uniMagReader(uniMagReaderMsg callback, Context context) {
        _callback = callback;
        File file = swipeFile();
        _deliveredSwipe = file == null ? 0 : file.lastModified();
    }

    static File swipeFile() {
        String path = System.getProperty("unimag.swipe.file");
        return path == null ? null : new File(path);
    }

    public void setXMLFileNameWithPath(String path) {
        _configurationPath = path;
    }

    /**
     * Reads the reader's model from the configuration file; nothing is downloaded.
     */
    public boolean loadingConfigurationXMLFile(boolean download) {
        try {
            Matcher matcher = MODEL_PATTERN.matcher(new String(Files.readAllBytes(new File(_configurationPath).toPath()), "UTF-8"));
            _model = matcher.find() ? matcher.group(1) : null;
        } catch (IOException e) {
            _model = null;
        }
        return _model != null;
    }

    public void registerListen() {
        if (swipeFile() != null && _callback.getUserGrant(GRANT_POWERUP, "Power up the reader?")) {
            _connected = true;
            _callback.onReceiveMsgToConnect();
            _callback.onReceiveMsgConnected();
        }
    }

    public void unregisterListen() {
        stopSwipeCard();
    }

    public void release() {
        stopSwipeCard();
        if (_connected) {
            _connected = false;
            _callback.onReceiveMsgDisconnected();
        }
    }

    public boolean sendCommandGetVersion() {
        return answer(COMMAND_GET_VERSION, _model);
    }

    public boolean sendCommandGetSerialNumber() {
        File file = swipeFile();
        return answer(COMMAND_GET_SERIAL_NUMBER, file == null ? null : String.format("%08X", file.getAbsolutePath().hashCode()));
    }

    /**
     * A command's answer is framed by two leading and two trailing bytes.
     */
    boolean answer(int command, String data) {
        if (!_connected || data == null) {
            return false;
        }
        byte[] bytes = data.getBytes();
        byte[] framed = new byte[bytes.length + 4];
        framed[0] = 0x06;
        framed[1] = 0x02;
        System.arraycopy(bytes, 0, framed, 2, bytes.length);
        framed[framed.length - 2] = 0x03;
        framed[framed.length - 1] = 0x00;
        _callback.onReceiveMsgCommandResult(command, framed);
        return true;
    }

    public boolean startSwipeCard() {
        if (!_connected || _swipeTimer != null) {
            return false;
        }
        _callback.onReceiveMsgToSwipeCard();
        _swipeTimer = new Timer();
        _swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                File file = swipeFile();
                if (file != null && file.lastModified() != _deliveredSwipe && file.length() > 0) {
                    try {
                        byte[] data = Files.readAllBytes(file.toPath());
                        _deliveredSwipe = file.lastModified();
                        stopSwipeCard();
                        _callback.onReceiveMsgProcessingCardData();
                        _callback.onReceiveMsgCardData((byte) 0, data);
                    } catch (IOException e) {
                        _callback.onReceiveMsgFailureInfo(1, e.getMessage());
                    }
                }
            }
        }, 0, SWIPE_POLL_MILLIS);
        return true;
    }

    public boolean stopSwipeCard() {
        if (_swipeTimer == null) {
            return false;
        }
        _swipeTimer.cancel();
        _swipeTimer = null;
        return true;
    }
}
