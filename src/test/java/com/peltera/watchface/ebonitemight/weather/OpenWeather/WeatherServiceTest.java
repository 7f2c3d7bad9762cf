/*
 * Runs WeatherService against a local OpenWeatherStub, with the clock frozen and a last known GPS
 * location in Berlin. It checks what the service stores in PelteraData and what the face then
 * shows. It also covers the 45-minute check interval and the alarm that restarts the service.
 * Finally, it checks that stored values can be read back only with the same key.
 */
package com.peltera.watchface.ebonitemight.weather.OpenWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.peltera.watchface.ebonitemight.StartApp;
import com.peltera.watchface.ebonitemight.utils.PelteraData;
import com.peltera.watchface.ebonitemight.utils.Utils;
import com.peltera.watchface.ebonitemight.watchface.DrawWatchFace;
import com.peltera.watchface.ebonitemight.watchface.FaceRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Instant;

import openweather.OpenWeatherStub;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private static final long NOW = Instant.parse("2026-12-17T22:08:05Z").toEpochMilli();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("EboniteMight_Prefs", Context.MODE_PRIVATE);
    private final PelteraData data = new PelteraData(app, "data", "YOUR_16CHAR_KEY!");
    private OpenWeatherStub stub;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(NOW);
        // Port 0 lets the system pick a free port; baseUrl reports the port chosen, and the app
        // reads it from openWeatherUrl.
        stub = new OpenWeatherStub(0);
        prefs.edit().putString("openWeatherUrl", stub.baseUrl()).commit();
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.5);
        berlin.setLongitude(13.4);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void runWeatherService() throws InterruptedException {
        ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class).create().startCommand(0, 1);
        // The service ends itself with stopSelf once done, whether or not it stored anything;
        // await polls for that.
        StartApp.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void fetchedWeatherIsStoredAndShownOnTheFace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        runWeatherService();
        // Berlin's station: 285.93 K is 55 °F, light rain (500).
        assertEquals(55, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
        // The last check time is the frozen clock, the value the interval test below measures
        // from.
        assertEquals(NOW, data.getLong("weatherLastChecked", 0));

        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        DrawWatchFace face = new DrawWatchFace(app, null, true, 400);
        face.createWatchWidget();
        // 13° is the stored 55 °F in Celsius: (55 − 32) × 5/9 ≈ 12.8, rounded.
        assertTrue(FaceRecorder.draw(face).texts.contains("13°"));
    }

    @Test
    public void nothingIsStoredWithoutLocationPermissionOrAnAnswer() throws Exception {
        runWeatherService();
        // Without the coarse location permission, nothing is stored, so the check time keeps its
        // default.
        assertEquals(0, data.getLong("weatherLastChecked", 0));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With this base, the request no longer reaches the stub's /data/2.5/weather context, so
        // no 200 answer comes back.
        prefs.edit().putString("openWeatherUrl", stub.baseUrl() + "missing/").commit();
        runWeatherService();
        assertEquals(0, data.getLong("weatherLastChecked", 0));
    }

    @Test
    public void weatherIsCheckedAgainEvery45MinutesUntilTheAlarmIsCancelled() throws Exception {
        data.putLong("weatherLastChecked", NOW - 44 * 60000L);
        // 2700000 ms is 45 minutes: 44 minutes after the last check is too early, and 46 minutes
        // is due.
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", NOW - 46 * 60000L);
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));

        Utils.weatherServiceAction(app, "Start", false);
        // Start with false only schedules the alarm; no service is started right away.
        assertNull(shadowOf(app).getNextStartedService());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(NOW + 2700000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        // Fires the alarm's PendingIntent by hand, which starts WeatherService.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Utils.cancelWeatherAlarm(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void storedValuesAreEncryptedWithTheKey() {
        data.putInt("currentTemp", 55);
        assertFalse(app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("currentTemp", "").contains("55"));
        // A store opened with a different key cannot read the value and returns the default.
        assertEquals(-1, new PelteraData(app, "data", "ANOTHER_16_CHARS").getInt("currentTemp", -1));
    }
}
