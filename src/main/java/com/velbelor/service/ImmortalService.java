/*
 * Runs as a foreground service that keeps location updates going while the user is logged in and
 * Config.active_count is above zero. onStartCommand shows an ongoing notification and posts
 * RunAgain after 100 ms. RunAgain restarts periodic updates when they are not power-locked, then
 * either reposts itself or calls stopSelf. A receiver for "msgReceived" broadcasts, registered in
 * onCreate, zeroes active_count on order-complete or order-discarded keys and stops the service.
 * onDestroy undoes this setup.
 */
package com.velbelor.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velbelor.Config;
import com.velbelor.MainActivity;
import com.velbelor.R;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.utility.DummyActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImmortalService extends Service
{
	private Handler handler = new Handler();
	private ExecutorService mUpdateOrdersExecutor;

	private static final int NOTIFICATION_ID = 10;

	/**
	 * 120 * 1000 / 4 = 30000 ms, so RunAgain repeats every 30 seconds.
	 */
	private static final int PERIOD = 120 * 1000 / 4;

	/**
	 * Static, so other classes can tell whether the service exists without binding to it; it is
	 * true from onCreate until onDestroy.
	 */
	public static boolean isService = false;
	private SharedPreferences mPreferenceSetting;
	private CurrentLocation curLoc;

	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			Log.d("OrderReceivedScreen", "Got broadcast");
			// Broadcasts without OrderNotifKey are ignored. With the key, the service also stops
			// if active_count was already zero or less, whatever the key says.
			if (intent != null && intent.hasExtra("OrderNotifKey")) {
				Log.d("OrderReceivedScreen", "GCM Broadcast");
				String notifKey = intent.getStringExtra("OrderNotifKey");
				if (ctx != null
						&& notifKey.equalsIgnoreCase("ORDER_COMPLETE"))
				{
					Config.active_count = 0;
				}
				if (ctx != null
						&& notifKey.equalsIgnoreCase("ORDER_DISCARDED"))
				{
					Config.active_count = 0;
				}
				if (Config.active_count <= 0) {
					stopSelf();
				}
			}
		}
	};

	public Runnable RunAgain = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("ImmortalService", "Active");

			if (curLoc != null)
			{
				if (!curLoc.isPowerLocked())
				{
					Log.d("ImmortalService",
							"Rerun updates" + curLoc.getLocation());
					curLoc.startPeriodicUpdates();
				}
			}

			// A missing isLogged key counts as logged out and stops the service.
			boolean isLogged = mPreferenceSetting.getBoolean("isLogged", false);
			if (!isLogged)
			{
				stopSelf();
			} 
			else if (Config.active_count <= 0)
			{
				stopSelf();
			}
			else
			{
				// This is the only place RunAgain reschedules itself, so once either stop branch
				// runs, the loop ends.
				handler.postDelayed(RunAgain, PERIOD);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		registerMsgReceiver();

		mPreferenceSetting = getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
		mUpdateOrdersExecutor = Executors.newSingleThreadExecutor();
		isService = true;
		curLoc = CurrentLocation.getInstance(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		Log.d("ImmortalService", "onStartCommand!");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("MyElane")
				.setContentText("Location GPS service active");
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, MainActivity.class);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				this,
				0,
				resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		Notification notification = mBuilder.build();
		// These flags keep the notification from being cleared by the user while the service runs.
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

		handler.postDelayed(RunAgain, 100);

		startForeground(NOTIFICATION_ID, notification);

		// START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
		// but without a guarantee that onStartCommand runs again.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		isService = false;
		// Pending runs are removed first so that RunAgain cannot reschedule itself after the
		// service is gone.
		handler.removeCallbacks(RunAgain);
		unregisterMsgReceiver();
		stopForeground(true);
		if (curLoc != null)
		{
			// RunAgain starts updates only when they are not power-locked, whereas this code stops
			// them only when they are power-locked.
			if (curLoc.isPowerLocked())
			{
				curLoc.stopPeriodicUpdates("ImmortalService");
			}
		}
		curLoc = null;

		Log.d("ImmortalService", "onDestroy!");

		if (mUpdateOrdersExecutor != null)
		{
			mUpdateOrdersExecutor.shutdown();
			mUpdateOrdersExecutor = null;
		}

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Runs when the app's task is removed, for example when it is swiped from recent apps. A
		// service is not an Activity context, so starting DummyActivity needs
		// FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(this, DummyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}

	private void registerMsgReceiver()
	{
		try {
			registerReceiver(msgReceiver, new IntentFilter("msgReceived"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterMsgReceiver()
	{
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, and that exception is caught and printed here.
			unregisterReceiver(msgReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
