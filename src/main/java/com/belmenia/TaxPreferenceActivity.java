/*
 * Shows the tax settings screen and limits the tax rate field to unsigned decimal input. While the
 * screen is in the foreground, it keeps the rate's summary in line with the stored preferences.
 */
package com.belmenia;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.text.DecimalFormat;

public final class TaxPreferenceActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{ 
	EditTextPreference _taxRatePreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		addPreferencesFromResource(R.xml.tax_preferences);
		_taxRatePreference = (EditTextPreference)findPreference("TaxRate");
		EditText taxRateEdit = _taxRatePreference.getEditText();
		// The arguments false, true mean no sign but a decimal point allowed, so 8.25 can be typed
		// but -1 cannot.
		taxRateEdit.setKeyListener(DigitsKeyListener.getInstance(false, true));
	}

	@Override
	public void onResume()
	{
		super.onResume();

		_prefs.getSharedPrefs().registerOnSharedPreferenceChangeListener(this);
		updateTaxPreferences();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		_prefs.getSharedPrefs().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Refreshes the cached preferences first so the summary reads the new rate; a change to the
	 * rate or to the enabled flag also makes the app reset its tax mode.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		_prefs.refresh();

		if (key.equals("TaxRate") || key.equals("TaxEnabled")) {
			_app.resetTaxMode();
		}
		updateTaxPreferences();
	}

	private void updateTaxPreferences()
	{
		// The pattern 0.#### drops trailing zeros and keeps up to four decimals, so 8.0 shows as 8
		// and 8.25 as 8.25.
		_taxRatePreference.setSummary(String.format(
				getString(R.string.pref_tax_summary_enabled),
				new DecimalFormat("0.####").format(_prefs.getTaxRate())));
	}
}
