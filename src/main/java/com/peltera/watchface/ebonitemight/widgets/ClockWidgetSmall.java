/*
 * Mirrors the large widget for the small one, keeping isSmallWidgetActive in EboniteMight_Prefs
 * current across enable, update and disable. Enabling starts the refresh service, starts weather
 * only when isWeatherSwitch is saved true, and redraws widgets through Utils.updateWidgets.
 * Disabling clears the flag, calls refreshServiceAction with an empty action, and stops weather
 * and its alarm only when Utils.isFaceActive is false.
 */
package com.peltera.watchface.ebonitemight.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.ebonitemight.utils.PelteraData;
import com.peltera.watchface.ebonitemight.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
	private final String TAG = "ClockWidgetSmall";
	private final String SHARED_PREF_NAME = "EboniteMight_Prefs";
	/**
	 * Static, yet reassigned from the context in each callback, so a fresh provider instance works
	 * without earlier setup.
	 */
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences.Editor prefEditor;
	private PelteraData pelteraData;

	final static String UPDATE_TIME = "com.peltera.watchface.ebonitemight.WIDGET_UPDATE";

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled()");
		super.onEnabled(context);
		// initialize preferences
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME,
				Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();

		// commit() stores the flag synchronously before Utils.updateWidgets reads the same file.
		prefEditor.putBoolean(
				"isSmallWidgetActive", true)
				.commit();

		pelteraData = new PelteraData(context, "data",
				"YOUR_16CHAR_KEY!");
		Utils.refreshServiceAction(context, "Start");

		// An absent key reads as false, so weather stays off until the switch has been saved on.
		if (sharedPrefs
				.getBoolean("isWeatherSwitch", false)) {
			Utils.weatherServiceAction(
					context,
					"Start",
					Utils.timeToCheck(
							pelteraData,
							"weatherLastChecked",
							Utils.WEATHER_INTERVAL));
		}

		Utils.updateWidgets(context, sharedPrefs);

	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled()");
		super.onDisabled(context);
		// initialize preferences
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME,
				Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();

		prefEditor.putBoolean(
				"isSmallWidgetActive", false)
				.commit();

		pelteraData = new PelteraData(context, "data",
				"YOUR_16CHAR_KEY!");
		Utils.refreshServiceAction(context.getApplicationContext(), "");
		// When the face is still active, weather keeps running after the last small widget is
		// removed.
		if (!Utils.isFaceActive(sharedPrefs)) {
			Utils.weatherServiceAction(
					context.getApplicationContext(),
					"Stop",
					Utils.timeToCheck(
							pelteraData,
							"weatherLastChecked",
							Utils.WEATHER_INTERVAL));
			Utils.cancelWeatherAlarm(context.getApplicationContext());
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Log.d(TAG, "onUpdate()");
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME,
				Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();

		// Rewriting true on each update keeps the flag right even if it was cleared while a widget
		// remained.
		prefEditor.putBoolean(
				"isSmallWidgetActive", true)
				.commit();

		Utils.updateWidgets(context, sharedPrefs);

	}
}
