/*
 * Runs the preview activity and the wallpaper engine under Robolectric with the clock frozen at
 * 22:08:05 UTC and 24-hour time on. It checks that the preview keeps redrawing only while resumed,
 * and that a shown face follows time-zone broadcasts but ignores them once hidden. It also checks
 * that the wallpaper places the frame by the placement preference. Frames are read either through
 * FaceRecorder or as pixels of the surface bitmap.
 */
package com.peltera.watchface.ebonitemight.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.ebonitemight.R;
import com.peltera.watchface.ebonitemight.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndWallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's settings file; setUp sets isArmyTimeSwitch here, which is why the face is expected
     * to show 22:08.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("EboniteMight_Prefs", Context.MODE_PRIVATE);
    /**
     * The zone before the test, restored in tearDown because setUp and the tests change the
     * JVM-wide default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-17T22:08:05Z").toEpochMilli());
        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static void idleFor(long ms) {
        // Advances Robolectric's paused main looper by the given time, running the redraws posted
        // to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ActivityController<PreviewActivity> openPreview() throws InterruptedException {
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        ImageView imageView = preview.get().findViewById(R.id.preview_image);
        // Waits until the first frame has been set, so callers start from an already drawn
        // preview.
        StartApp.await(() -> imageView.getDrawable() != null);
        return preview;
    }

    @Test
    public void previewRedrawsUntilHiddenAndAgainWhenShown() throws Exception {
        ActivityController<PreviewActivity> preview = openPreview();
        ImageView imageView = preview.get().findViewById(R.id.preview_image);
        assertNotNull(imageView.getDrawable());
        Drawable shown = imageView.getDrawable();
        idleFor(30);
        // Within 30 ms a different drawable has replaced the first, so the preview redraws on its
        // own.
        assertNotEquals(shown, imageView.getDrawable());

        preview.pause();
        shown = imageView.getDrawable();
        idleFor(300);
        // Even 300 ms after pause the same drawable is still shown, so redrawing stops while
        // hidden.
        assertSame(shown, imageView.getDrawable());

        preview.resume();
        idleFor(30);
        assertNotEquals(shown, imageView.getDrawable());
    }

    @Test
    public void timeZoneBroadcastMovesTheDigitalTimeWhileVisible() throws Exception {
        ActivityController<PreviewActivity> preview = openPreview();
        DrawWatchFace face = (DrawWatchFace) FaceRecorder.field(preview.get(), "drawWatchFace");
        // A face that is not a widget shows seconds.
        assertTrue(FaceRecorder.draw(face).texts.contains("05"));
        assertFollowsZoneWhileVisible(face, preview::pause);

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // A 320 × 470 surface, as in the placement test; the wallpaper's face is then checked the
        // same way, hidden through onVisibilityChanged(false).
        WallpaperService.Engine wallpaper = StartApp.showWallpaper(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        assertFollowsZoneWhileVisible((DrawWatchFace) FaceRecorder.field(wallpaper, "drawWatchFace"),
                () -> wallpaper.onVisibilityChanged(false));
    }

    /** The visible face moves to Tokyo's time with the phone's zone; once hidden, it stays there. */
    private void assertFollowsZoneWhileVisible(DrawWatchFace face, Runnable hide) throws Exception {
        assertTrue(FaceRecorder.draw(face).texts.contains("22:08"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        shadowOf(Looper.getMainLooper()).idle();
        // 22:08 UTC plus Tokyo's nine hours is 07:08.
        assertTrue(FaceRecorder.draw(face).texts.contains("07:08"));

        hide.run();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "UTC"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still 07:08: once hidden, the face ignores the broadcast back to UTC, even though the
        // default zone is UTC again.
        assertTrue(FaceRecorder.draw(face).texts.contains("07:08"));
    }

    private Bitmap showWallpaper(int placement) {
        // commit rather than apply, so the value is written before the wallpaper reads it.
        prefs.edit().putInt("wallpaperPlacement", placement).commit();
        Bitmap surface = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        StartApp.showWallpaper(surface);
        return surface;
    }

    @Test
    public void wallpaperShowsFaceAndFramePlacedByPreference() {
        // The default frame is 320 px high: its ring's middle lies 126 px from its centre.
        int frameColor = BitmapFactory.decodeResource(app.getResources(), R.drawable.widget_huawei).getPixel(148, 148 - 117);
        // Placement 2: centre 0.025 * 470 + 160 = 171.75 from the top.
        Bitmap top = showWallpaper(2);
        // The ring's top is 171.75 − 126 = 45.75, so row 46 on the vertical centre line lies on
        // the ring.
        assertEquals(frameColor, top.getPixel(160, 46));
        // Any other placement: centre 470 - 0.14 * 470 - 160 = 244.2.
        Bitmap bottom = showWallpaper(1);
        // 244.2 − 126 = 118.2 puts row 118 on the ring. Row 46 is above the frame, whose top is
        // 244.2 − 160 = 84.2.
        assertEquals(frameColor, bottom.getPixel(160, 118));
        assertNotEquals(frameColor, bottom.getPixel(160, 46));
        // The face lies inside the frame.
        assertNotEquals(frameColor, bottom.getPixel(160, 244));
    }
}
