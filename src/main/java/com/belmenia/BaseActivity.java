/*
 * Activity base that shows an Up button mapped to Back and routes resume and pause through Share,
 * which locks the terminal after the app has stayed away too long. Share holds one static timer
 * and one static flag for every activity that uses it. onPause starts a five-second countdown when
 * a PIN lock is set, and the timer raises the flag when it fires. The next onResume cancels any
 * countdown still pending and locks if the flag was raised.
 */
package com.belmenia;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.welrinix.ifterminal.TerminalApplication;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity {
	boolean _showUpButton = true;
	SwipeApplication _app;
	SwipePreferences _prefs;

	/**
	 * Returns null below API level 11, so callers must check for null before using the bar.
	 */
	public static ActionBar getSupportActionBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return activity.getActionBar();
		}
		return null;

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Share.onCreate(this, savedInstanceState);
		_app = (SwipeApplication) TerminalApplication.getInstance();
		_prefs = (SwipePreferences) _app.getPrefs();
		ActionBar actionBar = getSupportActionBar(this);
		if (_showUpButton && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(_showUpButton);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Share.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Share.onPause(this);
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

	public static class Share {

		static Timer s_lockTimer = null;
		final static long LOCK_AFTER_TIME_ELAPSED = 5000; // 5 seconds
		static boolean s_shouldLockTerminal = false;

		public static void onCreate(Activity activity, Bundle savedInstanceState) {

		}

		public static void onResume(Activity activity) {
			SwipeApplication app = (SwipeApplication) TerminalApplication
					.getInstance();
			stopLockTimer();
			// Example: paused at 0 s and resumed at 3 s, the timer is cancelled before it fires
			// and there is no lock; resumed at 8 s, the flag was set at 5 s and the lock runs
			// once.
			if (s_shouldLockTerminal) {
				s_shouldLockTerminal = false;
				app.lockTerminal(activity);
			}
		}

		public static void onPause(Activity activity) {
			SwipeApplication app = (SwipeApplication) TerminalApplication
					.getInstance();
			SwipePreferences prefs = (SwipePreferences) app.getPrefs();
			if (prefs.hasPinLock()) {
				TimerTask lockTerminalTask = new TimerTask() {
					@Override
					public void run() {
						s_shouldLockTerminal = true;
					}
				};
				s_lockTimer = new Timer();
				s_lockTimer.schedule(lockTerminalTask, LOCK_AFTER_TIME_ELAPSED);
			}
		}

		/**
		 * Also clears a flag that was already raised, so the next onResume skips the lock.
		 */
		public static void disableLock() {
			stopLockTimer();
			s_shouldLockTerminal = false;
		}

		public static void stopLockTimer() {
			if (s_lockTimer != null) {
				s_lockTimer.cancel();
				s_lockTimer = null;
			}
		}

	}
}
