package com.peltera.watchface.ebonitemight.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;

import com.peltera.watchface.ebonitemight.utils.PelteraData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("EboniteMight_Prefs", Context.MODE_PRIVATE);
    private final PelteraData data = new PelteraData(app, "data", "YOUR_16CHAR_KEY!");
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-17T22:08:05Z").toEpochMilli());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private FaceRecorder drawWidgetFace() throws ReflectiveOperationException {
        DrawWatchFace face = new DrawWatchFace(app, null, true, 400);
        face.createWatchWidget();
        return FaceRecorder.draw(face);
    }

    @Test
    public void weatherBesideStepsIsInCelsiusByDefaultAndFahrenheitWhenChosen() throws Exception {
        data.putInt("currentTemp", 55);
        prefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isStepSwitch", true).putInt("stepsTotal", 4321).commit();
        FaceRecorder frame = drawWidgetFace();
        assertTrue(frame.texts.contains("13°"));
        assertTrue(frame.texts.contains("4,321"));

        prefs.edit().putBoolean("isCelciusRadio", false).putBoolean("isStepSwitch", false).commit();
        frame = drawWidgetFace();
        assertTrue(frame.texts.contains("55°"));
        assertFalse(frame.texts.contains("4,321"));
    }

    @Test
    public void weatherIconFollowsTheStoredCondition() throws Exception {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        data.putInt("weatherCondition", 11);
        DrawWatchFace face = new DrawWatchFace(app, null, true, 400);
        face.createWatchWidget();
        Bitmap rain = (Bitmap) FaceRecorder.field(face, "weatherIconBitmap");
        data.putInt("weatherCondition", 32);
        face.onDraw();
        assertFalse(rain.sameAs((Bitmap) FaceRecorder.field(face, "weatherIconBitmap")));

        assertTrue(WeatherIcons.getWeatherIcon(11, app).sameAs(WeatherIcons.getWeatherIcon(12, app)));
        assertTrue(WeatherIcons.getWeatherIcon(-1, app).sameAs(WeatherIcons.getWeatherIcon(3200, app)));
        assertFalse(WeatherIcons.getWeatherIcon(44, app).sameAs(WeatherIcons.getWeatherIcon(3200, app)));
    }

    @Test
    public void digitalTimeIn12Or24HoursAndTheChosenZone() throws Exception {
        FaceRecorder frame = drawWidgetFace();
        assertTrue(frame.texts.contains("10:08"));
        assertTrue(frame.texts.contains("PM"));
        // Widgets show no seconds.
        assertFalse(frame.texts.contains("05"));

        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        frame = drawWidgetFace();
        assertTrue(frame.texts.contains("22:08"));
        assertFalse(frame.texts.contains("PM"));

        prefs.edit().putString("digitalTimeZoneSelectedId", "Asia/Tokyo").commit();
        assertTrue(drawWidgetFace().texts.contains("07:08"));
    }

    @Test
    public void dateSlotShowsMonthAndDay() throws Exception {
        FaceRecorder frame = drawWidgetFace();
        assertTrue(frame.texts.contains("Dec"));
        assertTrue(frame.texts.contains("17"));
    }

    @Test
    public void batteryArcsWithOptionalNumbers() throws Exception {
        prefs.edit().putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true)
                .putBoolean("isWatchPercent", true).putBoolean("isPhonePercent", true)
                .putString("watchBattery", "64%").putString("phoneBattery", "76%").commit();
        FaceRecorder frame = drawWidgetFace();
        assertTrue(frame.texts.contains("64"));
        assertTrue(frame.texts.contains("76"));
        assertTrue(frame.sweeps.contains(1.8f * 64));
        assertTrue(frame.sweeps.contains(1.8f * 76));

        // The watch alone gets the whole ring, and no number without its switch.
        prefs.edit().putBoolean("isPhoneSwitch", false).putBoolean("isWatchPercent", false).commit();
        frame = drawWidgetFace();
        assertFalse(frame.texts.contains("64"));
        assertTrue(frame.sweeps.contains(3.6f * 64));
    }

    @Test
    public void thirdPartyComplicationsDrawTheirPayloads() throws Exception {
        prefs.edit().putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "false_Title_Text_-1_-1_-1_false")
                .putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", "false_Steps_ok_50_-1_100_false")
                .putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "false_Heart rate high_x_-1_-1_-1_true").commit();
        FaceRecorder frame = drawWidgetFace();
        assertTrue(frame.texts.contains("Title"));
        assertTrue(frame.texts.contains("Text"));
        assertFalse(frame.texts.contains("10:08"));
        assertTrue(frame.texts.contains("Steps"));
        assertTrue(frame.sweeps.contains(170f));
        assertTrue(frame.texts.contains("Heart rate"));
        assertTrue(frame.texts.contains("high"));

        // A payload of fewer than seven fields draws nothing in its slot.
        prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_Title_Text").commit();
        frame = drawWidgetFace();
        assertFalse(frame.texts.contains("Title"));
        assertFalse(frame.texts.contains("10:08"));
    }

    @Test
    public void smallImageComesFromExternalStorageOnlyWithThePermission() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "PelteRa/WatchFaces/icons");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "EboniteMight_COMPLICATION_STEP_icon.png"))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", "true_TYPE-SMALL-IMAGE_1_0_-1_0_false").commit();
        // 21.68% of a 400 px face.
        assertFalse(hasBitmapOfWidth(drawWidgetFace(), 87));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(hasBitmapOfWidth(drawWidgetFace(), 87));
    }

    private static boolean hasBitmapOfWidth(FaceRecorder frame, int width) {
        return frame.bitmaps.stream().anyMatch(bitmap -> bitmap.getWidth() == width);
    }

    @Test
    public void savedColoursAndAmbientModes() throws Exception {
        prefs.edit().putInt("textColorPicker", Color.GREEN).putInt("ambientColorPicker", Color.RED).commit();
        assertEquals(Color.GREEN, drawWidgetFace().colorOf("10:08"));

        prefs.edit().putBoolean("inAmbientMode", true).commit();
        assertEquals(Color.RED, drawWidgetFace().colorOf("10:08"));

        prefs.edit().putInt("screenMode", 2).commit();
        assertEquals(Color.WHITE, drawWidgetFace().colorOf("10:08"));

        DrawWatchFace face = new DrawWatchFace(app, null, true, 400);
        assertTrue(face.isBrightColor(Color.GREEN));
        assertFalse(face.isBrightColor(Color.BLUE));
    }

    @Test
    public void dateStringsFollowTheDateFormat() throws Exception {
        DrawWatchFace face = new DrawWatchFace(app, null, true, 400);
        face.createWatchWidget();
        face.setDateStrings();
        assertEquals("Thu Dec 17", FaceRecorder.field(face, "dateString1"));
        prefs.edit().putInt("dateFormat", 0).commit();
        face.setDateStrings();
        assertEquals("Thu 17 Dec", FaceRecorder.field(face, "dateString1"));
    }
}
