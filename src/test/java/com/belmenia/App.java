package com.belmenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import com.welrinix.ifterminal.TerminalApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android would: starts the manifest's launcher, follows the activities it starts,
 * and reads what the screen shows.
 */
public final class App {

    final List<ActivityController<? extends Activity>> _started = new ArrayList<>();
    final List<Intent> _outside = new ArrayList<>();

    /**
     * A new app in the same test JVM: what a real process would start without is reset.
     */
    public App() {
        // Static state outlives a test in the same JVM; without this a second App would see the
        // previous API instance.
        BelmeNiaAPI.s_instance = null;
        // Each App starts with the lock off.
        BaseActivity.Share.disableLock();
    }

    public static SwipePreferences prefs() {
        return (SwipePreferences) TerminalApplication.getInstance().getPrefs();
    }

    /**
     * Launches a new terminal and logs in to the account through setup and the EULA.
     */
    public Activity login(String email, String password) {
        launch();
        type(R.id.login_email, email);
        type(R.id.login_password, password);
        click(R.id.login_button);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return current();
    }

    /**
     * The top of the back stack.
     */
    public ActivityController<? extends Activity> controller() {
        // Null when nothing was started; the last entry is the top.
        return _started.isEmpty() ? null : _started.get(_started.size() - 1);
    }

    public Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.belmenia");
        return start(launch);
    }

    /**
     * Starts an activity over the current one, which is paused and stopped as Android does.
     */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            // Only explicit intents can be started: the component names the class to load.
            Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = controller();
            if (below != null) {
                // Paused and stopped, not destroyed, so it can be restarted when the top finishes.
                below.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent);
            _started.add(controller);
            // setup runs create, start, resume and makes the activity visible.
            controller.setup();
            settle();
            return current();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity on top.
     */
    public Activity current() {
        return controller() == null ? null : controller().get();
    }

    /**
     * Lets background work and the main looper run until nothing is left for a while, starting
     * the activities that were started meanwhile, as Android would.
     */
    public Activity settle() {
        long quietSince = System.currentTimeMillis();
        // Ends only after 300 ms with no looper work, background task or activity change, checked
        // every 20 ms.
        while (System.currentTimeMillis() - quietSince < 300) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            // AsyncTask's shared pool; work on other executors is not waited for.
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (background.getActiveCount() > 0 || !background.getQueue().isEmpty()) {
                quietSince = System.currentTimeMillis();
            }
            ActivityController<? extends Activity> top = controller();
            // A finishing top is destroyed and dropped; what it started, or else the one below,
            // takes its place.
            if (top != null && top.get().isFinishing()) {
                _started.remove(top);
                if (!top.get().isDestroyed()) {
                    top.pause().stop().destroy();
                }
                // an activity of the app that it started as it finished comes up in its place
                Intent next = shadowOf(top.get()).getNextStartedActivity();
                if (ours(next)) {
                    start(next);
                } else if (controller() != null) {
                    // The one below was stopped by start, so it is restarted and resumed.
                    controller().restart().resume();
                }
                quietSince = System.currentTimeMillis();
            }
            // A copy, because start adds to _started during the loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(_started)) {
                // getNextStartedActivity takes the intent off the shadow's queue, so each is
                // handled once.
                Intent next = shadowOf(controller.get()).getNextStartedActivity();
                if (ours(next)) {
                    start(next);
                    quietSince = System.currentTimeMillis();
                } else if (next != null) {
                    // Intents for other packages, or with no component, are kept for nextOutside.
                    _outside.add(next);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The flag is restored and settling goes on.
                Thread.currentThread().interrupt();
            }
        }
        return current();
    }

    /**
     * Whether the intent starts one of the app's own activities.
     */
    static boolean ours(Intent intent) {
        // An intent with no component is never ours.
        return intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().equals("com.belmenia");
    }

    /**
     * The oldest intent the app sent to another app (a browser, the dialer), taken off the list.
     */
    public Intent nextOutside() {
        return _outside.isEmpty() ? null : _outside.remove(0);
    }

    /**
     * Signs up a new account through setup and the EULA; returns its email.
     */
    public String signup() {
        // nanoTime keeps each signup's email distinct within a run.
        String email = "new" + System.nanoTime() + "@shop.example";
        launch();
        type(R.id.signup_first_name, "Ann");
        type(R.id.signup_last_name, "Lee");
        type(R.id.signup_phone_number, "5551234");
        type(R.id.signup_email, email);
        click(R.id.signup_button);
        // Two dialogs in turn; each click settles before the next dialog is looked up.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return email;
    }

    public void click(int id) {
        current().findViewById(id).performClick();
        // Every action settles, so the next call sees the screen after all follow-on work.
        settle();
    }

    public void type(int id, String text) {
        ((TextView) current().findViewById(id)).setText(text);
        settle();
    }

    public String text(int id) {
        return ((TextView) current().findViewById(id)).getText().toString();
    }

    /**
     * Taps a preference of the current settings screen, as the list does.
     */
    public void clickPreference(String key) {
        PreferenceActivity screen = (PreferenceActivity) current();
        try {
            // performClick(PreferenceScreen) is not public; it runs the preference's listeners and
            // opens its dialog as a tap does.
            Method performClick = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
            performClick.setAccessible(true);
            performClick.invoke(screen.findPreference(key), screen.getPreferenceScreen());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /**
     * Taps a text preference, types the value into its dialog and presses OK.
     */
    public void enterPreference(String key, String value) {
        clickPreference(key);
        ((EditTextPreference) ((PreferenceActivity) current()).findPreference(key)).getEditText().setText(value);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The open dialog, if any.
     */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is kept even after dismissal; only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public void clickDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /**
     * What a user sees: the title, the text of each visible view, and an open dialog's title,
     * message and buttons.
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("[").append(activity.getClass().getSimpleName()).append("] ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog --\n");
            if (dialog instanceof AlertDialog) {
                out.append(shadowOf((AlertDialog) dialog).getTitle()).append('\n').append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
            }
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        // A hidden view and everything under it are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in parentheses, e.g. "(Email)"; a button's text is
            // bracketed, e.g. "[OK]".
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                out.append(view instanceof Button ? "[" + shown + "]" : shown).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
