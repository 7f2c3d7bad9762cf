package com.peltera.watchface.ebonitemight.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.ebonitemight.utils.Utils;

/**
 * While started, redraws the widgets each minute and whenever the battery changes, and stores the
 * phone's battery as "phoneBattery" ("NN%").
 */
public class RefreshService extends Service {
	private final String SHARED_PREF_NAME = "EboniteMight_Prefs";

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME,
					Context.MODE_PRIVATE);
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				sharedPrefs.edit().putString("phoneBattery", (level * 100 / scale) + "%").commit();
			}
			Utils.updateWidgets(context, sharedPrefs);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(refreshReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
