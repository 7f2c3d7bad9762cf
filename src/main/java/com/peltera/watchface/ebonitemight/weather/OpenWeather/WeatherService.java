package com.peltera.watchface.ebonitemight.weather.OpenWeather;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.ebonitemight.R;
import com.peltera.watchface.ebonitemight.utils.PelteraData;
import com.peltera.watchface.ebonitemight.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current weather for the last known location from OpenWeather, stores
 * "currentTemp" (Fahrenheit), "weatherCondition" and "weatherLastChecked" in the "data" store,
 * then updates the widgets. The base URL is the "openWeatherUrl" preference, the real service by
 * default.
 */
public class WeatherService extends Service {
	private final String TAG = "WeatherService";
	private final String SHARED_PREF_NAME = "EboniteMight_Prefs";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new WeatherTask(startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class WeatherTask extends AsyncTask<Void, Void, Boolean> {
		private final int startId;

		WeatherTask(int startId) {
			this.startId = startId;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			Location location = getLastLocation();
			if (location == null) {
				Log.d(TAG, "no location");
				return false;
			}
			SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			String url = sharedPrefs.getString("openWeatherUrl", getString(R.string.open_weather_url))
					+ "weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
					+ "&units=imperial&appid=" + getString(R.string.open_weather_key);
			try {
				JSONObject weather = new JSONObject(fetch(url));
				PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "YOUR_16CHAR_KEY!");
				pelteraData.putInt("currentTemp", (int) Math.round(weather.getJSONObject("main").getDouble("temp")));
				pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(
						weather.getJSONArray("weather").getJSONObject(0).getInt("id")));
				pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
				return true;
			} catch (IOException | JSONException e) {
				Log.d(TAG, "weather not fetched: " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean fetched) {
			if (fetched) {
				Utils.updateWidgets(WeatherService.this,
						getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));
			}
			stopSelf(startId);
		}
	}

	/**
	 * The newest last known location of the enabled providers, or null without the permission.
	 */
	private Location getLastLocation() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
