/*
 * Sets up the application: the product store, preferences with a one-time migration, and a timer
 * that uploads unsynced transactions to BelmeNiaAPI. Each timer tick posts to the main thread and
 * syncs the first pending transaction. Each success marks it and chains to the next, so one tick
 * can drain the queue. _isSyncing keeps one upload in flight; a call made during an upload is
 * dropped, not queued.
 */
package com.belmenia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.welrinix.ifterminal.Gateway;
import com.welrinix.ifterminal.Log;
import com.welrinix.ifterminal.Preferences;
import com.welrinix.ifterminal.TerminalApplication;
import com.welrinix.ifterminal.TransactionLog;
import com.welrinix.ifterminal.TransactionLogEntry;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public final class SwipeApplication extends TerminalApplication
{
	/**
	 * Ten minutes in milliseconds, which is 600000.
	 */
	static final long SYNC_PERIOD = 10 * 60 * 1000;

	static Timer s_syncTimer;
	Products _products;

	@Override
	public void onCreate()
	{
		super.onCreate();

		_products = new Products(new ProductsOpenHelper(this));

		TimerTask syncTask = new TimerTask(){
			// Timer callbacks run on the timer's own thread, so the work is posted to the main
			// looper, where _isSyncing is read and written.
			private Handler _handler = new Handler(Looper.getMainLooper());

			@Override
			public void run()
			{
				_handler.post(new Runnable(){
					@Override
					public void run()
					{
						syncNextTransaction();
					}
				});
			}
		};

		s_syncTimer = new Timer();
		// A delay of 0 runs the first sync as soon as the application starts.
		s_syncTimer.scheduleAtFixedRate(syncTask, 0, SYNC_PERIOD);
	}

	public AppType getAppType()
	{
		String packageName = getPackageInfo().packageName;
		if (SwipeAppInfo.SWIPE_PACKAGE_NAME.equals(packageName) || SwipeAppInfo.SHARED_PACKAGE_NAME.equals(packageName))
		{
			return AppType.SWIPE;
		}
		else if (SwipeAppInfo.UCHARGE_PACKAGE_NAME.equals(packageName))
		{
			return AppType.UCHARGE;
		}
		else
		{
			return AppType.PREMIER;
		}
	}

	@Override
	public Gateway getGateway()
	{
		Preferences prefs = getPrefs();
		// For one gateway type, the third password is forced to a fixed value and saved before the
		// superclass builds the gateway.
		if("element".equals(prefs.getGatewayType()) &&
				(prefs.getGatewayPassword3() == null || !prefs.getGatewayPassword3().equals("0001"))) {
			prefs.setGatewayPassword3("0001");
			prefs.save();
		}
		return super.getGateway();
	}

	@Override
	protected Preferences initializePrefs(SharedPreferences sharedPrefs)
	{
		SwipePreferences prefs = new SwipePreferences(sharedPrefs);

		if (StringUtils.isEmpty(prefs.getSetupCode()))
		{
			prefs.setSupportedGateways(Preferences.Defaults.SUPPORTED_GATEWAYS);
			prefs.save();
		}

		// One-time migration: transactions already logged are marked synced with id "0" so only
		// later ones upload; the flag stops this from running again.
		if (!prefs.getMarkSynced())
		{
			TransactionLog log = getTransactionLog();
			if (log != null)
			{
				long[] transactionIds = log.getIdsNeedingSync();
				if (transactionIds != null)
				{
					for (long tId : transactionIds)
					{
						log.markTransactionSynced(tId, "0");
					}
				}
			}

			prefs.setMarkSynced(true);
			prefs.save();
			Log.d("Marked existing transactions as synced");
		}

		return prefs;
	}

	public Products getProducts()
	{
		return _products;
	}

	public void lockTerminal(Context context)
	{
		// CLEAR_TOP brings an existing StartupActivity forward and removes the activities above
		// it.
		if (!(context instanceof StartupActivity))
		{
			Intent intent = new Intent(this, StartupActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	boolean _isSyncing = false;

	private void syncNextTransaction()
	{
		TransactionLog log = getTransactionLog();
		if (log != null)
		{
			long[] transactionIds = log.getIdsNeedingSync();
			if (transactionIds != null && transactionIds.length > 0)
			{
				Long tId = transactionIds[0];
				syncTransaction(log.get(tId.toString()));
			}
		}
	}

	@Override
	public void syncTransaction(final TransactionLogEntry entry)
	{
		// Both callbacks clear the flag; on failure the entry stays unsynced and is retried on a
		// later tick.
		if (!_isSyncing)
		{
			_isSyncing = true;
			BelmeNiaAPI.getInstance().transaction(entry, new AsyncTaskCompleteListener<String>(){
				@Override
				public void failedWithError(Exception error)
				{
					_isSyncing = false;
					Log.e("Failed to sync transaction %d: %s", entry.getId(), error.getMessage());
				}

				@Override
				public void finishedWithData(String syncId)
				{
					_isSyncing = false;
					TransactionLog log = getTransactionLog();
					if (log != null)
					{
						log.markTransactionSynced(entry.getId(), syncId);
					}

					syncNextTransaction();
				}
			});
		}
	}
}
