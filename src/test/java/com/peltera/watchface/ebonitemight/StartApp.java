package com.peltera.watchface.ebonitemight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.peltera.watchface.ebonitemight.watchface.PreviewActivity;
import com.peltera.watchface.ebonitemight.watchface.WatchWallpaperService;
import com.peltera.watchface.ebonitemight.weather.OpenWeather.WeatherService;
import com.peltera.watchface.ebonitemight.widgets.ClockWidgetLarge;
import com.peltera.watchface.ebonitemight.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import openweather.OpenWeatherStub;

/**
 * The app's start here: Robolectric plays the phone. It does only the host's part (preferences,
 * a location, the launcher's widget broadcasts, running the services and alarm that the app asks
 * for, a wallpaper surface) and writes what the app shows to target/run/.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        OpenWeatherStub weather = new OpenWeatherStub(0);
        app.getSharedPreferences("EboniteMight_Prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isWeatherSwitch", true).putBoolean("isStepSwitch", true)
                .putInt("stepsTotal", 4321).putInt("widgetImage", 1)
                .putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true)
                .putBoolean("isPhonePercent", true).putString("watchBattery", "64%")
                .putString("openWeatherUrl", weather.baseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        berlin.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);

        // The launcher places one large and one small widget.
        int large = placeWidget(ClockWidgetLarge.class);
        int small = placeWidget(ClockWidgetSmall.class);
        runStartedServices();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // The weather alarm that the app set fires.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        runStartedServices();

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        save("widget_large", image((ImageView) shadowOf(manager).getViewFor(large)));
        save("widget_small", image((ImageView) shadowOf(manager).getViewFor(small)));

        // The launcher opens the preview screen.
        ImageView preview = Robolectric.buildActivity(PreviewActivity.class).setup().get().findViewById(R.id.preview_image);
        await(() -> preview.getDrawable() != null);
        save("preview", image(preview));

        // The wallpaper picker shows the live wallpaper on a surface of the screen's size.
        Bitmap wallpaper = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        showWallpaper(wallpaper);
        save("wallpaper", wallpaper);
        weather.stop();
    }

    /** Hands a new live wallpaper engine that surface and shows it for 100 ms. */
    public static WallpaperService.Engine showWallpaper(Bitmap surface) {
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(StartApp.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
        WallpaperService.Engine engine = Robolectric.buildService(WatchWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return engine;
    }

    /** The launcher places a widget: APPWIDGET_ENABLED for a provider's first, then APPWIDGET_UPDATE. */
    private int placeWidget(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, R.layout.widget_clock);
    }

    /** Runs each service that the app started, as the system would, and waits for its work. */
    private void runStartedServices() throws InterruptedException {
        Intent intent;
        int weatherStartId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(serviceClass(name), intent).create());
                System.out.println("started " + name);
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            if (name.equals(WeatherService.class.getName())) {
                weatherStartId = startId;
            }
        }
        // The weather service stops itself when its background work is done.
        if (weatherStartId != 0) {
            int lastStart = weatherStartId;
            Service weatherService = services.get(WeatherService.class.getName()).get();
            await(() -> shadowOf(weatherService).getStopSelfId() == lastStart);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until the condition holds, for 5 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap image(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void save(String name, Bitmap bitmap) throws IOException {
        File dir = new File("target/run");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
