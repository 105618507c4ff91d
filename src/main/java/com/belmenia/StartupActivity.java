/*
 * Gates the app behind a PIN and then hands off to SetupActivity, either after a correct PIN or at
 * once when no PIN lock is set. A wrong PIN opens a dialog whose reset button leads to a
 * confirmation that restores default settings and closes the screen. _done is kept across
 * recreation so that coming back here after the hand-off finishes this activity. onStart and
 * onStop bracket an analytics session chosen by app type.
 */
package com.belmenia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.welrinix.ifterminal.Log;

import org.apache.commons.lang3.StringUtils;

public final class StartupActivity extends BaseActivity
{
	/**
	 * Set by switchToSetup and saved in the instance state, so a recreated instance still knows
	 * the hand-off happened.
	 */
	boolean _done;
	EditText _pinField;
	Button _unlockButton;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("done", _done);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) _done = savedInstanceState.getBoolean("done");
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Allow network access on the main thread.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);

		_pinField = (EditText)findViewById(R.id.pin);

		_unlockButton = (Button)findViewById(R.id.unlock_button);
		_unlockButton.setOnClickListener(_unlockButtonClickListener);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Only the two named app types start a session; any other type, including PREMIER, is just
		// logged.
		AppType appType = _app.getAppType();
		switch(appType)
		{
			case UCHARGE:
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_UCHARGE");
				break;
			case SWIPE:
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_SWIPE");
				break;
			default:
				Log.d("Flurry - Unknown App Type: %s", appType);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Ends the session even when onStart started none.
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Returning from setup finishes this screen instead of asking for the PIN again.
		if (_done)
		{
			finish();
		}
		else if (!_prefs.hasPinLock())
		{
			switchToSetup();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;

		// Dialog ids are R.id values; the legacy showDialog API builds each dialog once and reuses
		// it, and unknown ids go to the superclass.
		if (R.id.incorrect_pin_dialog == id)
		{
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.incorrect_pin_title)
				.setMessage(R.string.incorrect_pin_message)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.reset_pin, _resetPinClickListener)
				.create();
		}
		else if (R.id.reset_all_settings_dialog == id)
		{
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.reset_all_settings_title)
				.setMessage(R.string.reset_all_settings_message)
				.setPositiveButton(R.string.yes, _resetAllSettingsConfirmClickListener)
				.setNegativeButton(R.string.no, null)
				.create();
		}

		if (d == null)
		{
			d = super.onCreateDialog(id);
		}

		return d;
	}

	protected final DialogInterface.OnClickListener _resetAllSettingsConfirmClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			// Settings are reset before finish, and nothing else runs after that.
			_prefs.resetToDefaults();
			finish();
		}
	};

	protected final DialogInterface.OnClickListener _resetPinClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			showDialog(R.id.reset_all_settings_dialog);
		}
	};

	protected final View.OnClickListener _unlockButtonClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			String passcode = _pinField.getText().toString();
			if (_prefs.isCorrectPin(passcode))
			{
				switchToSetup();
			}
			else
			{
				showDialog(R.id.incorrect_pin_dialog);
			}
		}
	};

	/**
	 * _done is set before the activity starts, and the PIN field is emptied so the entered code is
	 * not left on screen.
	 */
	protected void switchToSetup()
	{
		_done = true;
		_pinField.setText(StringUtils.EMPTY);
		Intent intent = new Intent(this, SetupActivity.class);
		startActivity(intent);
	}
}
