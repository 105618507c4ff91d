package com.welrinix.ifterminal;

import android.app.Activity;

public final class UIUtils {

    /**
     * Attempt to dismiss a previously opened dialog; quietly eat the resulting exception if
     * no dialog with that ID can be found.
     */
    public static void tryDismissDialog(final Activity activity, final int dialogId) {
        // dismissDialog throws IllegalArgumentException when no dialog with this ID was ever
        // shown, so dismissing twice is harmless.
        try {
            activity.dismissDialog(dialogId);
        } catch (IllegalArgumentException ignored) {
        }
    }

}
