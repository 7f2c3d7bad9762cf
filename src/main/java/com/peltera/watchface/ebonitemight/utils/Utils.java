package com.peltera.watchface.ebonitemight.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.ebonitemight.R;
import com.peltera.watchface.ebonitemight.watchface.DrawWatchFace;
import com.peltera.watchface.ebonitemight.weather.OpenWeather.WeatherService;
import com.peltera.watchface.ebonitemight.widgets.ClockWidgetLarge;
import com.peltera.watchface.ebonitemight.widgets.ClockWidgetSmall;
import com.peltera.watchface.ebonitemight.widgets.RefreshService;

public class Utils {
	private static final String SHARED_PREF_NAME = "EboniteMight_Prefs";
	/** The face size that widgets are drawn at. */
	private static final int WIDGET_FACE_SIZE = 400;
	/** 2700000 ms is 45 minutes. */
	public static final long WEATHER_INTERVAL = 2700000L;

	/**
	 * The drawable scaled to size pixels wide, keeping its aspect ratio.
	 */
	public static Bitmap getBitmapFromResource(Resources resources, int drawableId, float size) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);
		return Bitmap.createScaledBitmap(bitmap, Math.round(size),
				Math.round(size * bitmap.getHeight() / bitmap.getWidth()), true);
	}

	/**
	 * Draws the face once in widget mode and puts it into every large and small widget.
	 */
	public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
		if (!isFaceActive(sharedPrefs)) {
			return;
		}
		DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, WIDGET_FACE_SIZE);
		drawWatchFace.createWatchWidget();
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
		remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(
				new ComponentName(context, ClockWidgetLarge.class)), remoteViews);
		appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(
				new ComponentName(context, ClockWidgetSmall.class)), remoteViews);
	}

	/**
	 * True while either widget is active.
	 */
	public static boolean isFaceActive(SharedPreferences sharedPrefs) {
		return sharedPrefs.getBoolean("isLargeWidgetActive", false)
				|| sharedPrefs.getBoolean("isSmallWidgetActive", false);
	}

	/**
	 * True once ms milliseconds have passed since the time stored under key, or nothing is stored.
	 */
	public static boolean timeToCheck(PelteraData pelteraData, String key, long ms) {
		return System.currentTimeMillis() - pelteraData.getLong(key, 0) >= ms;
	}

	/**
	 * "Start" starts the refresh service; any other action stops it once no widget is active.
	 */
	public static void refreshServiceAction(Context context, String action) {
		Intent intent = new Intent(context, RefreshService.class);
		if (action.equals("Start")) {
			context.startService(intent);
		} else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))) {
			context.stopService(intent);
		}
	}

	/**
	 * "Start" sets the repeating weather alarm and, when checkNow, fetches the weather now. "Stop"
	 * stops the weather service.
	 */
	public static void weatherServiceAction(Context context, String action, boolean checkNow) {
		Intent intent = new Intent(context, WeatherService.class);
		if (action.equals("Start")) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
					WEATHER_INTERVAL, getWeatherAlarmIntent(context));
			if (checkNow) {
				context.startService(intent);
			}
		} else if (action.equals("Stop")) {
			context.stopService(intent);
		}
	}

	public static void cancelWeatherAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getWeatherAlarmIntent(context));
	}

	private static PendingIntent getWeatherAlarmIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
