/*
 * Places large and small clock widgets through Robolectric's AppWidgetManager shadow and checks
 * the side effects. These include the isLargeWidgetActive and isSmallWidgetActive flags in the
 * settings and the starts and stops of RefreshService and WeatherService. They also include the
 * 45-minute weather alarm and the image each widget shows. Removing the small widget while a large
 * one remains stops nothing. RefreshService redraws widgets on battery and minute broadcasts until
 * it is destroyed.
 */
package com.peltera.watchface.ebonitemight.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.peltera.watchface.ebonitemight.R;
import com.peltera.watchface.ebonitemight.weather.OpenWeather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("EboniteMight_Prefs", Context.MODE_PRIVATE);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-17T22:08:05Z").toEpochMilli());
    }

    /** Placing a widget sends its provider APPWIDGET_ENABLED when it is the first, then APPWIDGET_UPDATE. */
    private int place(Class<? extends AppWidgetProvider> provider) {
        // Every widget uses widget_clock here; widgetImage casts its inflated root view to
        // ImageView.
        return shadowOf(manager).createWidget(provider, R.layout.widget_clock);
    }

    /** What the launcher sends as the last widget of a provider is removed. */
    private void removeLast(Class<? extends AppWidgetProvider> provider) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, provider)));
        // Runs the main looper so that the provider has handled the broadcast before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        // Each call pops intents until the shadow's queue is empty, so a later call sees only
        // services started or stopped after it.
        for (Intent intent; (intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private Drawable widgetImage(int widgetId) {
        return ((ImageView) shadowOf(manager).getViewFor(widgetId)).getDrawable();
    }

    @Test
    public void largeWidgetStartsServicesRedrawsAndStopsThem() {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        int widget = place(ClockWidgetLarge.class);
        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        List<String> started = services(true);
        assertTrue(started.contains(RefreshService.class.getName()));
        assertTrue(started.contains(WeatherService.class.getName()));
        // The weather alarm repeats every 2700000 ms, which is 45 minutes.
        assertEquals(2700000L, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
        Drawable first = widgetImage(widget);
        assertTrue(first instanceof BitmapDrawable);
        // Each update redraws every large widget.
        place(ClockWidgetLarge.class);
        // A new Drawable instance on the first widget shows that it was redrawn, not only the
        // newly placed one.
        assertNotSame(first, widgetImage(widget));

        removeLast(ClockWidgetLarge.class);
        assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
        List<String> stopped = services(false);
        assertTrue(stopped.contains(RefreshService.class.getName()));
        assertTrue(stopped.contains(WeatherService.class.getName()));
        // Removing the last large widget also cancels the weather alarm.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void smallWidgetWithoutWeatherStartsOnlyTheRefresh() {
        int widget = place(ClockWidgetSmall.class);
        assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
        assertTrue(widgetImage(widget) instanceof BitmapDrawable);
        List<String> started = services(true);
        assertTrue(started.contains(RefreshService.class.getName()));
        // isWeatherSwitch is not set in this test, so the weather service and its alarm stay off.
        assertFalse(started.contains(WeatherService.class.getName()));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        removeLast(ClockWidgetSmall.class);
        assertFalse(prefs.getBoolean("isSmallWidgetActive", true));
        assertTrue(services(false).contains(RefreshService.class.getName()));
    }

    @Test
    public void disablingOneWidgetKeepsTheServicesForTheOther() {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        place(ClockWidgetLarge.class);
        place(ClockWidgetSmall.class);
        removeLast(ClockWidgetSmall.class);
        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        // Nothing is stopped while the large widget remains, and the weather alarm keeps its
        // 45-minute interval.
        assertTrue(services(false).isEmpty());
        assertEquals(2700000L, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void widgetShowsTheFaceInTheChosenFrame() {
        prefs.edit().putInt("widgetImage", 3).commit();
        int widget = place(ClockWidgetLarge.class);
        Bitmap shown = ((BitmapDrawable) widgetImage(widget)).getBitmap();
        // The 560 px widget is scaled to the 320 px display; the frame ring's middle lies 234 px
        // from the centre before that.
        int ring = 160 + Math.round(234 * 320 / 560f);
        Bitmap frame = BitmapFactory.decodeResource(app.getResources(), R.drawable.widget_armani_1);
        // The same point of the ring, right of centre, taken from the decoded frame drawable.
        assertEquals(frame.getPixel(148 + 117, 148), shown.getPixel(ring, 160));
        // At the centre the face covers the frame, so the colours differ.
        assertFalse(frame.getPixel(148, 148) == shown.getPixel(160, 160));
    }

    @Test
    public void refreshServiceRecordsPhoneBatteryAndRedrawsEachMinute() {
        int widget = place(ClockWidgetLarge.class);
        // Calling create alone, without startCommand, is enough for the service to receive the
        // broadcasts below.
        ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class).create();
        Drawable before = widgetImage(widget);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // Level 42 of scale 100 is stored as the text 42%.
        assertEquals("42%", prefs.getString("phoneBattery", ""));
        assertNotSame(before, widgetImage(widget));

        before = widgetImage(widget);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_TIME_TICK, which the system sends each minute, also redraws the widget.
        assertNotSame(before, widgetImage(widget));

        service.destroy();
        before = widgetImage(widget);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, the tick no longer redraws, so the service stops listening once
        // destroyed.
        assertSame(before, widgetImage(widget));
    }
}
