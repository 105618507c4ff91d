/*
 * List activity base that shares BaseActivity's lock behaviour: onPause may start the lock
 * countdown, and onResume locks the terminal if that countdown ran out. The Up button is always
 * enabled when an action bar exists, and it acts as Back.
 */
package com.belmenia;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.welrinix.ifterminal.TerminalApplication;

public class BaseListActivity extends ListActivity {
	SwipeApplication _app;
	SwipePreferences _prefs;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.Share.onCreate(this, savedInstanceState);
		_app = (SwipeApplication) TerminalApplication.getInstance();
		_prefs = (SwipePreferences) _app.getPrefs();
		ActionBar actionBar = BaseActivity.getSupportActionBar(this);
		// No action bar exists below API level 11, so the Up button is skipped there.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.Share.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.Share.onPause(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
