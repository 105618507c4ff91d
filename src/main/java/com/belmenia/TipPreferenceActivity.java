/*
 * Shows the tip settings screen with three percentage presets and rejects any preset outside the
 * allowed range with an error dialog. It keeps the presets' text, summaries and enabled state in
 * step with the stored preferences. Stored changes arrive through the SharedPreferences listener,
 * which is registered in onResume and removed in onPause. The listener refreshes the cached
 * preferences before redrawing.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import com.welrinix.ifterminal.Preferences;

public final class TipPreferenceActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{ 
	/**
	 * Inclusive bounds for a preset, taken from the base preferences' defaults and used both for
	 * validation and for the dialog text.
	 */
	static final int MIN_TIP = Preferences.Defaults.MIN_TIP;
	static final int MAX_TIP = Preferences.Defaults.MAX_TIP;

	EditTextPreference _smallTipPreference;
	EditTextPreference _mediumTipPreference;
	EditTextPreference _largeTipPreference;

	/**
	 * Shared by all three presets. Returning false rejects the new value so it is not stored, and
	 * the error dialog is shown instead.
	 */
	final Preference.OnPreferenceChangeListener _tipChangedListener = new Preference.OnPreferenceChangeListener()
	{
		public final boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean isValid = true;
			if (!isStringANumberBetween((String)newValue, MIN_TIP, MAX_TIP))
			{
				showDialog(R.id.invalid_tip_percent_dialog);
				isValid = false;
			}
			return isValid;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		addPreferencesFromResource(R.xml.tip_preferences);

		_smallTipPreference = (EditTextPreference)findPreference("SmallTip");
		_mediumTipPreference = (EditTextPreference)findPreference("MediumTip");
		_largeTipPreference = (EditTextPreference)findPreference("LargeTip");

		EditText smallTipEdit = _smallTipPreference.getEditText();
		EditText mediumTipEdit = _mediumTipPreference.getEditText();
		EditText largeTipEdit = _largeTipPreference.getEditText();

		// Digits only, with no sign or decimal point, so input is a non-negative whole number or
		// empty.
		smallTipEdit.setKeyListener(DigitsKeyListener.getInstance());
		mediumTipEdit.setKeyListener(DigitsKeyListener.getInstance());
		largeTipEdit.setKeyListener(DigitsKeyListener.getInstance());

		_smallTipPreference.setOnPreferenceChangeListener(_tipChangedListener);
		_mediumTipPreference.setOnPreferenceChangeListener(_tipChangedListener);
		_largeTipPreference.setOnPreferenceChangeListener(_tipChangedListener);
	}

	/**
	 * True only for a non-null string that parses as an int within [min, max]. For bounds 5 and
	 * 30, "30" passes, while "31", "" and a digit string too long for an int all fail, the last
	 * two through NumberFormatException.
	 */
	private boolean isStringANumberBetween(String s, int min, int max)
	{
		boolean isValid = false;
		if (s != null)
		{
			try
			{
				int amount = Integer.parseInt(s);
				if (amount>=min && amount<=max)
				{
					isValid = true;
				}
			}
			catch (NumberFormatException nfe) { }
		}
		return isValid;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the invalid-tip dialog; its message is set in onPrepareDialog before each
		// showing, and other ids go to the base class.
		Dialog d = null;
		if (R.id.invalid_tip_percent_dialog == id)
		{
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.invalid_tip_percent_title)
				.setMessage("PLACEHOLDER")
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		if (d == null) {
			d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (R.id.invalid_tip_percent_dialog == id)
		{
			AlertDialog ad = (AlertDialog)dialog;
			// Formats the message with MIN_TIP and MAX_TIP as its two arguments, in that order,
			// each time the dialog is shown.
			ad.setMessage(String.format(getString(R.string.invalid_tip_percent_message), MIN_TIP, MAX_TIP));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		_prefs.getSharedPrefs().registerOnSharedPreferenceChangeListener(this);
		updateTipPreferences();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		_prefs.getSharedPrefs().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		_prefs.refresh();
		// Turning tips on or off clears the tip already set on the current request, so an old tip
		// is not carried over.
		if (key.equals("AcceptTips")) {
			_app.getRequest().setTipAmount(null);
		}
		updateTipPreferences();
	}

	/**
	 * Presets are editable only while tips are accepted, and each field's text and summary are
	 * reset from the cached stored values.
	 */
	private void updateTipPreferences()
	{
		boolean acceptTips = _prefs.getAcceptTips();
		_smallTipPreference.setEnabled(acceptTips);
		_mediumTipPreference.setEnabled(acceptTips);
		_largeTipPreference.setEnabled(acceptTips);

		String smallTip = Integer.toString(_prefs.getSmallTip());
		_smallTipPreference.setText(smallTip);
		_smallTipPreference.setSummary(String.format(getString(R.string.pref_smalltip_summary), _prefs.getSmallTip()));

		String mediumTip = Integer.toString(_prefs.getMediumTip());
		_mediumTipPreference.setText(mediumTip);
		_mediumTipPreference.setSummary(String.format(getString(R.string.pref_mediumtip_summary), _prefs.getMediumTip()));

		String largeTip = Integer.toString(_prefs.getLargeTip());
		_largeTipPreference.setText(largeTip);
		_largeTipPreference.setSummary(String.format(getString(R.string.pref_largetip_summary), _prefs.getLargeTip()));
	}
}
