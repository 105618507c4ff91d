/*
 * Exercises support helpers under Robolectric. It builds a support email from saved preferences
 * and checks its address, subject and body header. It drives a ReviewSolicitor through an activity
 * that hosts its dialog, then clicks the positive button to reach a store intent. It also feeds a
 * truncated chunked HTTP reply from a local socket into an HttpRequestTask and expects the failure
 * callback. The static s_shouldSolicitReviews flag is shared state and is set back to false at the
 * end of the review test.
 */
package com.welrinix.ifterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.client.methods.HttpGet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The support email and the review request, as an app screen would call them.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void theSupportEmailNamesTheAppAccountAndGateway() {
        // The expected body holds the account and gateway, so they are stored and saved before the
        // email is built.
        Preferences prefs = TerminalApplication.getInstance().getPrefs();
        prefs.setAccountEmail("merchant@cornershop.example");
        prefs.setGatewayType("nmi");
        prefs.save();
        EmailMessage email = Utils.createSupportEmail("The reader does not connect.");
        assertEquals("\"Terminal support\" <support@service.example>", email.getTo());
        assertEquals("Terminal 6.15 support request", email.getSubject());
        assertTrue(email.getBody(), email.getBody().startsWith("The reader does not connect.\n\nAccount: merchant@cornershop.example\nGateway: nmi\n\n"));
    }

    /**
     * A minimal host activity: only the review dialog id is answered by the solicitor, and any
     * other id yields no dialog.
     */
    public static class ReviewingActivity extends Activity {
        ReviewSolicitor _solicitor;

        @Override
        protected Dialog onCreateDialog(int id) {
            return id == R.id.review_solicitation_dialog ? _solicitor.createSolicitDialog() : null;
        }
    }

    @Test
    public void aReviewIsAskedForAfterTwoSuccessesOncePerVersion() {
        ReviewingActivity activity = Robolectric.setupActivity(ReviewingActivity.class);
        activity._solicitor = new ReviewSolicitor(activity);
        // With the flag off, trySolicit returns false; once it is on, the first two calls return
        // false and the third shows the dialog and returns true.
        ReviewSolicitor.s_shouldSolicitReviews = false;
        assertFalse(activity._solicitor.trySolicit());
        ReviewSolicitor.s_shouldSolicitReviews = true;
        assertFalse(activity._solicitor.trySolicit());
        assertFalse(activity._solicitor.trySolicit());
        assertTrue(activity._solicitor.trySolicit());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Would you rate Terminal card payments 6.15?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs posted work, so the store activity start is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.belmenia", store.getDataString());
        // A fresh solicitor for the same activity also refuses, so the record of having asked is
        // not held only in the first instance.
        assertFalse(new ReviewSolicitor(activity).trySolicit());
        ReviewSolicitor.s_shouldSolicitReviews = false;
    }

    @Test
    public void aReplyCutShortIsReportedAsAFailure() throws Exception {
        // Port 0 picks any free port, with a backlog of one, bound to loopback.
        try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The chunk header announces hexadecimal 10, which is 16 bytes, but only one
                    // byte follows before the socket closes, so the body is cut short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n1".getBytes("US-ASCII"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            // A one-element array lets the anonymous listener store the exception, since captured
            // locals must be effectively final.
            final Exception[] failure = new Exception[1];
            HttpRequestTask task = new HttpRequestTask(new HttpGet("http://localhost:" + server.getLocalPort() + "/review"),
                    new AsyncTaskCompleteListener<HttpRequestTaskResult>() {
                        public void finishedWithData(HttpRequestTaskResult result) { }
                        public void failedWithError(HttpRequestTaskResult result, Exception e) { failure[0] = e; }
                    });
            // Calling both steps directly on the test thread runs the request synchronously, so
            // failure[0] is set before the assertion.
            task.onPostExecute(task.doInBackground());
            assertNotNull(failure[0]);
        }
    }
}
