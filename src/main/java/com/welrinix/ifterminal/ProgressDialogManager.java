/*
 * Keeps one process-wide progress dialog and its message in static fields for the activity's
 * managed-dialog calls. show stores the message before asking the activity for dialog
 * R.id.progress_dialog, so prepare can copy it onto the dialog; dismiss clears both fields.
 */
package com.welrinix.ifterminal;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class ProgressDialogManager {
	
	static ProgressDialog s_dialog;
	static CharSequence s_message;
	
	public static ProgressDialog create(Activity activity) {
		s_dialog = new ProgressDialog(activity);
		s_dialog.setIndeterminate(true);
		s_dialog.setMessage("PLACEHOLDER");
		// Not cancelable, so the back key cannot close it.
		s_dialog.setCancelable(false);
		s_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consume the search key so it can't act on the dialog.
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		return s_dialog;
	}
	
	public static void dismiss(Activity activity) {
		try {
			activity.dismissDialog(R.id.progress_dialog);
		} catch (IllegalArgumentException e) {
			if (s_dialog != null) {
				s_dialog.dismiss();
			} else {
				Log.d("failed to dismiss progress dialog.");
			}
		}
		s_dialog = null;
		s_message = null;
	}

	public static CharSequence getMessage() {
		return s_message;
	}

	public static void prepare(Dialog dialog) {
		((ProgressDialog)dialog).setMessage(s_message);
	}

	public static void show(Activity activity, int stringResource) {
		show(activity, activity.getText(stringResource));
	}

	public static void show(Activity activity, CharSequence message) {
		s_message = message;
		activity.showDialog(R.id.progress_dialog);
	}
}
