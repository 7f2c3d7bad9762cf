/*
 * Renders a round watch face into a square off-screen bitmap (palletBitmap, screenSize pixels per
 * side). The result is shown in an ImageView, placed inside a frame image as a larger widget
 * bitmap, or painted onto a live-wallpaper canvas. Setup runs setupEverything, then
 * scaleAllImages, then setPaintTextSizes: synchronously in createWatchWidget, or on a background
 * AsyncTask in createWatch, which then starts a Handler loop that calls onDraw every "updateTime"
 * milliseconds. Each onDraw reads shared preferences to pick the outline, grayscale or full-color
 * look, draws the background layers and four complications, then clips the frame to
 * canvasMaskBitmap. Theme colors go from preferences through setupOptions into color filters on
 * shared Paint objects, which every draw call reads.
 */
package com.peltera.watchface.ebonitemight.watchface;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.ebonitemight.R;
import com.peltera.watchface.ebonitemight.utils.DateFormatter;
import com.peltera.watchface.ebonitemight.utils.PelteraData;
import com.peltera.watchface.ebonitemight.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Google API callbacks below only log, except onConnected, which also clears stepsRequested;
 * all drawing state lives in the fields that follow.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag passed to every Log call in this class.
     */
    private final String TAG = "DrawWatchFace";
    /**
     * Name of the private SharedPreferences file holding every drawing option; getIcon also splits
     * it on "_" and uses the first segment as the prefix of icon file names.
     */
    private final String SHARED_PREF_NAME = "EboniteMight_Prefs";

    private Context context;
    private ImageView imageView;
    /**
     * Together these pick the output target at the end of onDraw: widget mode composes
     * widgetBitmap, live-wallpaper mode leaves output to setLiveWallpaper(Canvas, float), and
     * otherwise the ImageView gets palletBitmap.
     */
    private boolean isWidget, isLiveWallpaper = false;

    /**
     * drawClock is false while scaleAllImages or setWeather rebuild bitmaps; during that time
     * onDraw paints a plain black disc instead of the dial.
     */
    private boolean isRound, drawClock;
    /**
     * Dial center in pixels, half of screenSize, set in scaleAllImages; every centered bitmap is
     * drawn at center minus half its own size.
     */
    private float mCenterX, mCenterY;
    /**
     * Message id posted by updateSeconds after the "updateTime" delay.
     */
    private static final int MSG_UPDATE_TIME = 0;
    /**
     * Updated by digitalTimeReceiver when the system time or time zone changes.
     */
    protected Time time;
    /**
     * Set by drawBackground on each frame and read afterwards by the complication code, so the
     * plates, arcs and icon paints match the background chosen for that same frame.
     */
    private boolean drawAmbient;
    /**
     * Cleared in onConnected.
     */
    private boolean stepsRequested;
    /**
     * Side length in pixels of the square render target; stroke widths, text sizes and the gear
     * speed are scaled by screenSize / 300, so 300 px is the reference size for every hard-coded
     * thickness and text size.
     */
    private int screenSize;

    // Paints
    private Paint tickPaint;
    /**
     * Plain filtered paint for untinted layers: background bitmaps, plates, and the pallet and
     * frame when composing widget or wallpaper output.
     */
    private Paint backgroundBitmapPaint;
    /**
     * Fills a circle over background1 when "isBackground1Switch" is on;
     * setupOptions(BACKGROUND_COLOR) gives it the theme color at alpha 75 of 255, about 29 percent
     * opacity.
     */
    private Paint backgroundColorTintPaint;
    /**
     * Receives a MULTIPLY filter from setupOptions(BACKGROUND2_COLOR).
     */
    private Paint background2ColorTintPaint;
    /**
     * Stroke paint for the outline (ambient) look; it draws the ambient background bitmap, the
     * ambient plates and the ambient complication rings, and setupOptions(AMBIENT_COLOR) tints it
     * by multiplication.
     */
    private Paint ambientColorTintPaint;
    /**
     * Filled counterpart of ambientColorTintPaint, set up with the same white color and full
     * alpha.
     */
    private Paint ambientCircleCenterPaint;
    /**
     * setupOptions(WALLPAPER_TINT_COLOR) attaches a MULTIPLY filter to this paint.
     */
    private Paint clockHandTintBitmapPaint;
    /**
     * setupOptions(AMBIENT_COLOR) tints this paint, and resetHandsFilter replaces it with a fresh
     * white paint when leaving the outline look.
     */
    private Paint clockHandBitmapPaint;
    /**
     * Per-color tint paints; each receives a MULTIPLY filter from the matching setupOptions type,
     * so a white source bitmap comes out in exactly the chosen color.
     */
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorHighlightTintBitmapPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    /**
     * Stroke paints for the battery arcs, at alpha 200 (about 78 percent) and width 6 reference
     * pixels; GLOW1/GLOW2 color them in color mode and AMBIENT_COLOR overrides both in the outline
     * look.
     */
    private Paint colorGlow1TintBitmapPaint;
    private Paint colorGlow2TintBitmapPaint;
    private Paint numbersBitmapPaint;
    /**
     * Uses DST_IN, so after it is drawn only the canvas pixels under opaque mask pixels keep their
     * alpha; this gives the dial its round edge.
     */
    private Paint canvasMaskPaint;
    /**
     * Full-color paint for third-party small images; shortcutBWPaint below draws the same images
     * desaturated when drawAmbient is set.
     */
    private Paint shortcutPaint;
    private Paint shortcutBWPaint;
    private Paint mHandCenterPaintBitmap;

    // Complications
    private Paint compRangedValue1Paint;
    /**
     * Ranged-value arc paints: compRangedValue1Paint draws the grey background track, and
     * compRangedValue2Paint draws the value arc in the seconds color.
     */
    private Paint compRangedValue2Paint;
    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;
    /**
     * Complication geometry in pixels keyed by COMPLICATION_* id, filled by scaleAllImages;
     * drawComplications and drawCompBackground read these, so they must not be called before
     * scaleAllImages.
     */
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    /**
     * Per-hand animated angle and "still animating" flag keyed by ROTATION_* id, used by
     * setRotation.
     */
    private SparseArray<Float> rotationArray;
    private SparseArray<Boolean> startRotationArray;
    /**
     * Color type codes for setupOptions; setupOptions has no branch for BACKGROUND1_COLOR,
     * GLOW_COLOR, TEXT1_COLOR or TEXT2_COLOR, so passing one of those changes nothing.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int WALLPAPER_TINT_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;
    /**
     * Complication slot ids. COMPLICATION_IDS lists the four slots that get geometry; PHONE and
     * WEATHER have empty cases in drawComplications.
     */
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;
    /**
     * Only used to size the geometry SparseArrays; drawDigital names the four slots directly.
     */
    public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE, COMPLICATION_WATCH, COMPLICATION_STEP};
    /**
     * Hand ids for the rotation arrays.
     */
    public static final int ROTATION_HOUR = 0;
    public static final int ROTATION_MINUTE = 1;
    public static final int ROTATION_SECOND = 2;
    public static final int[] ROTATION_IDS = {ROTATION_HOUR, ROTATION_MINUTE, ROTATION_SECOND};

    // Date
    private SimpleDateFormat monthFormat;
    /**
     * Reused Date set to the current time before each formatted draw.
     */
    private Date date;
    /**
     * Line count and abbreviation flag passed to DateFormatter by setDateStrings.
     */
    private int dateLines = 1;
    private boolean isAbrev = true;
    private DateFormat dateFormat;
    private String dateString1, dateString2;

    // Weather
    private String currentTemp = "-°";
    /**
     * Filled by setWeather from the stored temperature; setTemp picks one of the two according to
     * the unit preference.
     */
    private int tempInCelcius, tempInFahrenheit, weatherCondition;

    // digital time
    private Paint digitalHourPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalMinutePaint;
    private Paint digitalColonPaint;
    private Paint digitalAmPmPaint;
    private Paint watchBatteryTextPaint;
    private Paint phoneBatteryTextPaint;
    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;
    private Paint weatherTextPaint;
    private Paint weatherBitmapPaint;
    private Paint stepTextPaint;
    private Paint datePaint;
    private Paint dayTextPaint;
    private Paint dayCurrentTextPaint;
    private Paint backgroundPaint;
    private Paint maskPaint;

    /**
     * Wraps palletBitmap; every dial draw goes through this canvas, so canvas.getWidth() equals
     * screenSize.
     */
    private Canvas canvas;
    private Canvas tempCanvas;
    static final String DIGITAL_COLON_STRING = ":";
    /**
     * Font loaded in setupEverything before the first createTextPaint call; text paints created
     * earlier would get a null typeface.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    /**
     * One second; the interactive update rate starts at this value.
     */
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    /**
     * Both alpha constants are full opacity (255).
     */
    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    private float digital_mLineHeight;
    private String digital_mAmString;
    private String digital_mPmString;
    private boolean digital_mLowBitAmbient;
    private boolean digitalMute;

    /**
     * Calendar for the digital time and date; setTimeZones and digitalTimeReceiver set its zone,
     * and initFormats binds the date formats to it.
     */
    private Calendar digitalCalendar;
    /**
     * Gear angle in whole degrees; it goes negative (counter-clockwise) and is reset to 0 once it
     * reaches -360.
     */
    private int gearRotateDegree;

    // Bitmaps
    private Bitmap background1Bitmap;
    /**
     * Background layers, plates and icons decoded and scaled in scaleAllImages and freed in
     * recycleAllBitmaps.
     */
    private Bitmap background2Bitmap;
    private Bitmap background3Bitmap;
    private Bitmap backgroundAmbientBitmap;
    private Bitmap gearBitmap;
    private Bitmap largeMarkerBitmap;
    private Bitmap shadowsBitmap;
    private Bitmap digitalPlateBitmap;
    private Bitmap plateBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap datePlateBottomBitmap;
    private Bitmap datePlateAmbientBitmap;
    private Bitmap batteryPlateBothBitmap;
    private Bitmap batteryPlateBottomBitmap;
    private Bitmap batteryPlateSingleBitmap;
    private Bitmap batteryPlateTopBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap weatherIconBitmap;
    private Bitmap stepCounterBitmap;
    /**
     * Created anew on every widget-mode onDraw at 1.4 times screenSize, holding the dial centered
     * under the frame image.
     */
    private Bitmap widgetBitmap;
    /**
     * The render target of size screenSize x screenSize; it is not in recycleAllBitmaps, so it and
     * its canvas survive a rebuild.
     */
    private Bitmap palletBitmap;
    /**
     * Frame image drawn over the dial for widget and live-wallpaper output; chosen by
     * setupWidgetImage.
     */
    private Bitmap emptyWatch;
    /**
     * Mask applied with canvasMaskPaint at the end of every onDraw.
     */
    private Bitmap canvasMaskBitmap;

    // logic
    private boolean isWatchfaceReady;
    /**
     * Ratio of screen width to the width of the background3 drawable, set by setImageScale; each
     * scaleImage call multiplies both bitmap dimensions by it.
     */
    private float scale;
    /**
     * Both equal screenSize once scaleAllImages has run and are 0 before, which matters to
     * resetTextPaint.
     */
    private int screenWidth, screenHeight;

    // hands
    private int hoursColorPicker,
            minutesColorPicker,
            secondsColorPicker,
            backgroundColorPicker,
            highlightColorPicker,
            highlight2ColorPicker,
            highlight1ColorPicker,
            glow1ColorPicker,
            glow2ColorPicker,
            textColorPicker,
            ambientColorPicker,
            numberColorPicker;
    /**
     * Blurred stroke paint, 17 reference pixels wide with a blur radius of 3;
     * setupOptions(GLOW1_COLOR) gives it the same filter as the first glow paint.
     */
    private Paint secondsOutterTintBitmapPaint;
    /**
     * Screen modes stored under "screenMode": OUTLINE_MODE gives the ambient outline look,
     * GRAYSCALE_MODE the grey theme, and any other value the full theme.
     */
    private int screenMode;
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    /**
     * Calendar for the hand angles; its zone comes from "analogTimeZoneSelectedId" through
     * setTimeZones.
     */
    private Calendar analogCalendar;
    private int messageIncrement = 0;
    /**
     * Hand angles in degrees clockwise from 12 o'clock, computed by setTime.
     */
    private float hourRotation, minuteRotation, secondRotation;
    /**
     * Matrices and shadow offsets for the hands; scaleAllImages sets the offsets to 10, 15 and 20
     * source pixels times scale.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();
    private float hourShadowX, hourShadowY, minuteShadowX, minuteShadowY, secondShadowX, secondShadowY;
    private float hourShadowCenterX, hourShadowCenterY, minuteShadowCenterX, minuteShadowCenterY, secondShadowCenterX, secondShadowCenterY;
    /**
     * Created only for non-widget output in SetupTask.onPostExecute; until then, and always in
     * widget mode, it is null, which is why start, updateSeconds and endWatchRefresh test it.
     */
    private Handler mHandler;

    // sharedPrefs
    private PelteraData pelteraData;
    /**
     * Read on nearly every draw; each option is looked up again per frame, so preference changes
     * show on the next frame without a reload.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Editor whose commit() writes synchronously, so "drawWatchfaceSetup" and "temp" are stored
     * before the calling method goes on.
     */
    private SharedPreferences.Editor prefEditor;

    private PutDataRequest requestToSend;
    /**
     * Widget-related fields.
     */
    private ComponentName thisWidget;
    private RemoteViews remoteViews;
    private AppWidgetManager appWidgetManager;

    // digital time Receiver
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        // Runs on ACTION_TIME_CHANGED and ACTION_TIMEZONE_CHANGED. Only calendars set to follow
        // the device ("default") are moved to the new device zone, so a user-chosen zone stays
        // unchanged.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // Time.clear with the new zone id resets the Time object to that zone before setToNow
            // reloads the current time.
            String timezoneId = intent.getStringExtra("time-zone");
            if (timezoneId != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // Rebuilds the date formats so they stay bound to digitalCalendar after the zone
            // change.
            initFormats();
        }
    };

    /**
     * Guards against registering or unregistering the receiver twice.
     */
    private boolean isReceiverRegistered;

    /**
     * Redraw loop body created in onPostExecute: draws one frame and reposts itself.
     */
    private Runnable refreshWatchRunnable;
    private int stepsTotal = 0;
    private String steps;
    /**
     * Last step string whose text size was fitted; while the step count string stays the same, the
     * shrink-to-fit in drawComplications is skipped. resetEverything clears it to force a refit.
     */
    private String tempSteps = "";

    /**
     * Only stores the arguments; createWatch or createWatchWidget must run before any draw,
     * because the paints, preferences and bitmaps are created there.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Synchronous setup and single draw for widget output, with no redraw loop. It is synchronized
     * with createWatch so that two setups on one instance cannot overlap.
     */
    public synchronized void createWatchWidget() {

        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);
        // "100%" is also the default returned when "phoneBattery" was never stored, so the refresh
        // service is started both when the stored string is exactly "100%" and when no value
        // exists yet.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }
        // Marks setup as finished; setupEverything cleared this flag at the start.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        // Draws exactly one frame; widget callers must call onDraw again to refresh.
        onDraw();
    }

    /**
     * Asynchronous setup for the live view: decoding runs on the thread pool, and the redraw loop
     * starts in onPostExecute on the main thread.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Restarts the redraw loop after "updateTime" milliseconds (30 by default). It does nothing
     * while mHandler is null, so calling it before setup has finished has no effect.
     */
    public void start() {
        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 30));
        }
    }

    /**
     * Keeps bitmap decoding and scaling off the main thread. Errors, including OutOfMemoryError,
     * are only logged, so onPostExecute still runs after a failed setup.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread: registers the time receiver and builds the date formats
            // before the first frame.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            // Only non-widget output gets a Handler loop; widget output is redrawn by whoever
            // calls onDraw.
            if (!isWidget) {
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // Reposting inside run() keeps one pending callback per loop;
                        // endWatchRefresh removes it to stop the loop.
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 30));
                    }
                };
            }
            // Zones must be applied before the first draw, or the first frame would use device
            // time for both calendars.
            setTimeZones();
            onDraw();
            // Draws a second frame immediately and schedules the next one.
            refreshWatchRunnable.run();
        }

    }

    /**
     * Creates every Paint, the preferences, the data store, the render bitmap and its canvas, the
     * calendars and the theme picker colors. It must run before scaleAllImages, which reads
     * sharedPrefs and recolors these paints.
     */
    private void setupEverything() {
        Resources resources = context.getResources();
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        pelteraData = new PelteraData(context, "data", "YOUR_16CHAR_KEY!");
        // Cleared here and set again once setup completes, so other code can tell when a setup is
        // in progress.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time = new Time();
        // Must come before the first createTextPaint below, since every text paint copies this
        // typeface.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
        // ARGB_8888 uses 4 bytes per pixel; a screenSize of 400 costs 640,000 bytes.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);
        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(getResources().getColor(R.color.white));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);
        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(getResources().getColor(R.color.white));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setFilterBitmap(true);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        // With screenSize 450 this stroke is 450 / 300 * 4 = 6 px wide.
        setStrokeThickness(ambientColorTintPaint, 4);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        setStrokeThickness(ambientCircleCenterPaint, 2);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(tickPaint, 2);
        analogCalendar = Calendar.getInstance();


        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        digitalSecondsPaint = new Paint();
        // The Paint created on the previous line is replaced at once by the one createTextPaint
        // returns.
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white));
        digitalSecondsPaint.setColor(resources.getColor(R.color.white));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        datePaint = new Paint();
        datePaint = createTextPaint(resources.getColor(R.color.white));
        datePaint.setColor(resources.getColor(R.color.white));
        datePaint.setTextAlign(Paint.Align.CENTER);
        dayTextPaint = new Paint();
        dayTextPaint = createTextPaint(resources.getColor(R.color.white));
        dayTextPaint.setColor(resources.getColor(R.color.white));
        dayTextPaint.setTextAlign(Paint.Align.CENTER);
        dayCurrentTextPaint = new Paint();
        dayCurrentTextPaint = createTextPaint(resources.getColor(R.color.white));
        dayCurrentTextPaint.setColor(resources.getColor(R.color.white));
        dayCurrentTextPaint.setTextAlign(Paint.Align.CENTER);
        digitalHourPaint = new Paint();
        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);
        digitalMinutePaint = new Paint();
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        // Later recolored by setupOptions(TEXT_COLOR) or setColor, like every other digital text
        // paint.
        digitalMinutePaint.setColor(resources.getColor(R.color.black));
        digitalAmPmPaint = new Paint();
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);
        digitalColonPaint = new Paint();
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));
        watchBatteryTextPaint = new Paint();
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP replaces the icon color while keeping its alpha, so the icon shape keeps its
        // outline; this one filter object is shared by the watch, phone and weather icon paints
        // until TEXT_COLOR or setColor replace it.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);
        stepTextPaint = new Paint();
        stepTextPaint = createTextPaint(resources.getColor(R.color.white));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBatteryTextPaint = new Paint();
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);
        weatherTextPaint = new Paint();
        weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);
        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);
        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);
        secondsOutterTintBitmapPaint = new Paint();
        secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
        secondsOutterTintBitmapPaint.setFilterBitmap(true);
        secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(secondsOutterTintBitmapPaint, 17);
        // The blur softens the edge of the thick stroke.
        secondsOutterTintBitmapPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);
        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);
        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlightTintBitmapPaint.setFilterBitmap(true);
        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);
        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);
        colorHighlight2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(colorHighlight2TintBitmapPaint, 10);
        colorGlow1TintBitmapPaint = new Paint();
        colorGlow1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow1TintBitmapPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(colorGlow1TintBitmapPaint, 6);
        colorGlow1TintBitmapPaint.setFilterBitmap(true);
        // Alpha 200 of 255 lets about a fifth of the plate show through the battery arc.
        colorGlow1TintBitmapPaint.setAlpha(200);
        colorGlow2TintBitmapPaint = new Paint();
        colorGlow2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(colorGlow2TintBitmapPaint, 6);
        colorGlow2TintBitmapPaint.setFilterBitmap(true);
        colorGlow2TintBitmapPaint.setAlpha(200);
        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the existing canvas pixels only where the mask bitmap is opaque.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Saturation 0 maps every color to grey, used for third-party images in the outline look.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);
        complicationTextPaint = new Paint();
        complicationTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);
        complicationLongTextPaint = new Paint();
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
        compRangedValue1Paint = new Paint();
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue1Paint, 4);
        compRangedValue2Paint = new Paint();
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue2Paint, 4);
        // A second DST_IN paint with anti-aliasing on.
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskPaint.setFilterBitmap(true);
        // Loads the picker colors from preferences; they are applied to the paints later, in
        // scaleAllImages.
        setThemeColors();
        digitalCalendar = Calendar.getInstance();
        date = new Date();

        // Read from the data store; setWeather later reads "weatherCondition" again for the icon.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        // Initial text only; setWeather, called from scaleAllImages, replaces it through setTemp
        // before the first frame.
        currentTemp = "13°";
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Scales a thickness given for a 300 px dial: screenSize 600 with thickness 4 gives 8 px.
     */
    private void setStrokeThickness(Paint paint, float thickness) {
        paint.setStrokeWidth((screenSize / 300f) * thickness);
    }

    /**
     * Loads seven theme colors, each falling back to its color resource; setThemeOptions then
     * applies them.
     */
    private void setThemeColors() {
        backgroundColorPicker = sharedPrefs.getInt("backgroundColorPicker", getResources().getColor(R.color.background));
        highlight2ColorPicker = sharedPrefs.getInt("highlight2ColorPicker", getResources().getColor(R.color.highlight2));
        glow1ColorPicker = sharedPrefs.getInt("glow1ColorPicker", getResources().getColor(R.color.glow1));
        glow2ColorPicker = sharedPrefs.getInt("glow2ColorPicker", getResources().getColor(R.color.glow2));
        secondsColorPicker = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        textColorPicker = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
        ambientColorPicker = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
    }

    /**
     * Applies one color type to the paints that use it. MULTIPLY filters tint white artwork to
     * exactly the given color and leave black black; text paints get a plain color instead.
     */
    public void setupOptions(int type, int color) {
        if (type == BACKGROUND_COLOR) {
            backgroundColorTintPaint.setColor(color);
            // The alpha is set after setColor because setColor also replaces the alpha with the
            // color's own.
            backgroundColorTintPaint.setAlpha(75);
        } else if (type == BACKGROUND2_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            background2ColorTintPaint.setColorFilter(colorFilter);
        } else if (type == NUMBER_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(colorFilter);
        } else if (type == WALLPAPER_TINT_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(colorFilter);
        } else if (type == SECONDS_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // The seconds color also drives the ranged-value arc, the digital seconds text and the
            // current-day text.
            colorSecondsTintBitmapPaint.setColorFilter(colorFilter);
            compRangedValue2Paint.setColor(color);
            digitalSecondsPaint.setColor(color);
            dayCurrentTextPaint.setColor(color);
        } else if (type == MINUTES_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(colorFilter);
        } else if (type == HOURS_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(colorFilter);
        } else if (type == HIGHLIGHT_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(colorFilter);
        } else if (type == HIGHLIGHT1_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(colorFilter);
        } else if (type == HIGHLIGHT2_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(colorFilter);
        } else if (type == GLOW1_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow1TintBitmapPaint.setColorFilter(colorFilter);
            // The blurred seconds stroke shares the first glow color.
            secondsOutterTintBitmapPaint.setColorFilter(colorFilter);
        } else if (type == GLOW2_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow2TintBitmapPaint.setColorFilter(colorFilter);
        } else if (type == TEXT_COLOR) {
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            digitalColonPaint.setColor(color);
            weatherTextPaint.setColor(color);
            stepTextPaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            datePaint.setColor(color);
            complicationTextPaint.setColor(color);
            complicationLongTextPaint.setColor(color);
            // Icons use SRC_ATOP instead of MULTIPLY so they take the exact text color even when
            // the artwork is not white.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            weatherBitmapPaint.setColorFilter(colorFilter);
            watchBitmapPaint.setColorFilter(colorFilter);
            phoneBitmapPaint.setColorFilter(colorFilter);
        } else if (type == AMBIENT_COLOR) {
            // In the outline look the glow paints are overridden too, so the ambient battery arcs
            // take the ambient color; setThemeOptions restores them when leaving this look.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(colorFilter);
            tickPaint.setColor(color);
            colorGlow1TintBitmapPaint.setColorFilter(colorFilter);
            colorGlow2TintBitmapPaint.setColorFilter(colorFilter);
            colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // Replaced by resetHandsFilter when switching back to a colored look, since
            // setThemeOptions does not touch this paint.
            clockHandBitmapPaint.setColorFilter(colorFilter);
        }
    }

    /**
     * Perceived brightness is sqrt(0.241 R² + 0.691 G² + 0.068 B²), compared with 140. Pure green
     * (0,255,0) gives sqrt(0.691 × 65025) ≈ 212, which is bright; pure blue gives ≈ 66, which is
     * dark. Transparent counts as bright.
     */
    public boolean isBrightColor(int color) {
        if (Color.TRANSPARENT == color) {
            return true;
        }
        boolean rtnValue = true;
        // Counting the perceptive luminance - human eye favors green color...
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        // The weights add up to 1, so white (255,255,255) gives exactly 255, the top of the range.
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1] * rgb[1] * .691 + rgb[2] * rgb[2] * .068);
        if (brightness < 140) {
            rtnValue = false;
        }
        return rtnValue;
    }

    /**
     * Gives clockHandBitmapPaint a new white paint with no filter, dropping the ambient tint that
     * setupOptions(AMBIENT_COLOR) attached.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Reloads the picker colors from preferences and applies the full-color theme, so preference
     * edits take effect here.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColorPicker);
        setupOptions(HIGHLIGHT2_COLOR, highlight2ColorPicker);
        setupOptions(GLOW1_COLOR, glow1ColorPicker);
        setupOptions(GLOW2_COLOR, glow2ColorPicker);
        setupOptions(SECONDS_COLOR, secondsColorPicker);
        setupOptions(TEXT_COLOR, textColorPicker);
    }

    /**
     * Fixed grey palette for GRAYSCALE_MODE that ignores the user's picker colors.
     */
    private void setThemeOptionsGrey() {
        setupOptions(BACKGROUND_COLOR, Color.BLACK);
        setupOptions(GLOW1_COLOR, context.getResources().getColor(R.color.light_grey));
        setupOptions(GLOW2_COLOR, context.getResources().getColor(R.color.mediumgrey));
        setupOptions(HIGHLIGHT2_COLOR, Color.WHITE);
        setupOptions(SECONDS_COLOR, Color.LTGRAY);
        setupOptions(TEXT_COLOR, Color.WHITE);
    }

    /**
     * Chooses colors with the same test as drawBackground: ambient or always-ambient combined with
     * OUTLINE_MODE uses one ambient color for all text and tints, GRAYSCALE_MODE uses the grey
     * palette, and everything else uses the full theme. The two methods must be changed together.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                // setColor sets every text and icon paint first; the setupOptions calls then also
                // recolor the seconds, text and ambient paints.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    /**
     * Text paint using the shared font; DIGITAL_NORMAL_TYPEFACE must already be loaded.
     */
    private Paint createTextPaint(int textColor) {
        return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
    }

    protected Paint createTextPaint(int textColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sets text sizes for a 300 px reference dial. It must run after scaleAllImages, because
     * resetTextPaint multiplies by screenWidth, which is 0 until then. The digital hours size of
     * 28 on a 450 px dial becomes 42 px.
     */
    public void setPaintTextSizes() {
        context.getResources();
        isRound = true;
        resetTextPaint(digitalHourPaint, 28);
        resetTextPaint(digitalAmPmPaint, 12);
        resetTextPaint(digitalSecondsPaint, 15);
        resetTextPaint(datePaint, 13);
        resetTextPaint(dayTextPaint, 11);
        resetTextPaint(dayCurrentTextPaint, 11);
        resetTextPaint(watchBatteryTextPaint, 12);
        resetTextPaint(phoneBatteryTextPaint, 12);
        resetTextPaint(weatherTextPaint, 20);
        resetTextPaint(stepTextPaint, 19);
    }

    /**
     * Sets the size as textSize × screenWidth / 300. The complication code calls this before each
     * shrink-to-fit, so every fit starts from the full size.
     */
    private synchronized void resetTextPaint(Paint textPaint, int textSize) {
        textPaint.setTextSize(textSize * (screenWidth / 300f));
    }

    /**
     * Gives all text and icon paints one color; used for the outline look.
     */
    public void setColor(int color) {
        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        datePaint.setColor(color);
        dayTextPaint.setColor(color);
        dayCurrentTextPaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);
        phoneBitmapPaint.setColorFilter(colorFilter);
        weatherBitmapPaint.setColorFilter(colorFilter);
    }

    /**
     * Pads to two digits: 7 becomes "07".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Any value other than Calendar.AM shows PM.
     */
    private String getAmPmString(int amPm) {
        return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Rebuilds all size-dependent state. scale is found first because every scaleImage call
     * multiplies by it; the theme is applied next, then the complication geometry is stored before
     * the icons and weather bitmaps that are sized from it. drawClock stays false throughout, so a
     * concurrent onDraw paints only the placeholder disc.
     */
    public void scaleAllImages() {
        drawClock = false;
        screenWidth = screenSize;
        screenHeight = screenSize;
        mCenterX = screenWidth / 2f;
        mCenterY = screenHeight / 2f;
        // Must come before any scaleImage call, since it sets scale.
        setImageScale(context.getResources(), R.drawable.watch_bg_background3);
        setThemeOptions();
        // Runs after setThemeOptions so that an ambient or grayscale look overrides the full
        // theme.
        setAmbientScreenColors();
        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);
        rotationArray = new SparseArray<>(ROTATION_IDS.length);
        startRotationArray = new SparseArray<>(ROTATION_IDS.length);

        // Each hand starts its animation at 0 degrees with the animating flag set.
        for (int compID : ROTATION_IDS) {
            rotationArray.put(compID, 0f);
        }
        for (int compID : ROTATION_IDS) {
            startRotationArray.put(compID, true);
        }
        // Centers as fractions of the dial. On a 400 px dial: digital at (148.7, 200), date at
        // (289.1, 200), watch at (200, 100.7), step at (200, 299.9).
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * .3718141f);
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * .722638680f);
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * .5f);
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * .5f);

        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * .5f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * .5f);
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * .251874063f);
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * .749625187f);

        // On a 400 px dial the widths are 126.2 (digital), 30.0 (date) and 74.1 (watch and step)
        // px; the heights are 17.4, 14.7 and 30.9 px.
        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * .315592203f);
        compWidthArray.put(COMPLICATION_DATE, screenWidth * .074962519f);
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * .185157421f);
        compWidthArray.put(COMPLICATION_STEP, screenWidth * .185157421f);

        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * .04347826f);
        compHeightArray.put(COMPLICATION_DATE, screenHeight * .036731634f);
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * .077211395f);
        compHeightArray.put(COMPLICATION_STEP, screenHeight * .077211395f);

        // With isWider false, scaleImage resizes every layer by scale, keeping each source image's
        // proportions relative to background3.
        background1Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background1), screenWidth, false);
        background2Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background2), screenWidth, false);
        background3Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background3), screenWidth, false);
        backgroundAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ambient), screenWidth, false);
        gearBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_gear), screenWidth, false);
        largeMarkerBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_large_markers), screenWidth, false);
        shadowsBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_shadows), screenWidth, false);
        plateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_comp), screenWidth, false);
        digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_digital), screenWidth, false);
        digitalAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_digital_ambient), screenWidth, false);
        datePlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_date), screenWidth, false);
        datePlateBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_date_bottom), screenWidth, false);
        datePlateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_date_ambient), screenWidth, false);
        batteryPlateBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_bottom), screenWidth, false);
        batteryPlateTopBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_top), screenWidth, false);
        batteryPlateBothBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_both), screenWidth, false);
        batteryPlateSingleBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_single), screenWidth, false);


        // The frame image is needed only for widget output; onDraw reloads it on each widget
        // frame.
        if (isWidget) {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        // icons for comps
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch), compHeightArray.get(COMPLICATION_WATCH) * .44f, true);
        // The watch and phone icons fit in a square of 44 percent of the watch slot height: on a
        // 400 px dial, 30.9 × 0.44 ≈ 13.6 px.
        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone), compHeightArray.get(COMPLICATION_WATCH) * .44f, true);
        // The step icon is smaller when the weather is shown beside it.
        setStepIcon(sharedPrefs.getBoolean("isWeatherSwitch", false));
        // Needs compHeightArray, so it runs after the geometry has been stored.
        setWeather();


        // canvas mask
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // Shadow offsets are given in source-image pixels and scaled like the images.
        hourShadowX = 10 * scale;
        hourShadowY = 10 * scale;
        minuteShadowX = 15 * scale;
        minuteShadowY = 15 * scale;
        secondShadowX = 20 * scale;
        secondShadowY = 20 * scale;

        // Lets onDraw draw the dial again.
        drawClock = true;
    }

    /**
     * Fits the step icon in a square of the step slot height, or 70 percent of it when isScaled is
     * true; on a 400 px dial that is 30.9 or 21.6 px.
     */
    public void setStepIcon(boolean isScaled) {
        if(isScaled){
            stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), compHeightArray.get(COMPLICATION_STEP) * .7f, true);
        }else{
            stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), compHeightArray.get(COMPLICATION_STEP), true);
        }

    }

    /**
     * Decodes the drawable only to read its width, then frees it: a 400 px screen with an 800 px
     * source gives scale 0.5. background1Bitmap is reassigned later in scaleAllImages, so it must
     * not be drawn between these two steps.
     */
    private void setImageScale(Resources resources, int drawableId) {
        Log.d(TAG, "setImageScale()");
        background1Bitmap = BitmapFactory.decodeResource(resources, drawableId);
        scale = (float) screenWidth / background1Bitmap.getWidth();
        recycleBitmap(background1Bitmap);
    }

    /**
     * With isWider false the image is always scaled by scale; with true it is scaled only when
     * wider than width + 1 and is otherwise returned unchanged. An 800 × 600 source at scale 0.5
     * becomes 400 × 300.
     */
    private Bitmap scaleImage(Bitmap resourceImage, int width, boolean isWider) {
        if (isWider) {
            if (resourceImage.getWidth() > (width + 1)) {
                return Bitmap.createScaledBitmap(resourceImage, (int) (resourceImage.getWidth() * scale), (int) (resourceImage.getHeight() * scale), true);
            } else {
                return resourceImage;
            }
        } else {
            return Bitmap.createScaledBitmap(resourceImage, (int) (resourceImage.getWidth() * scale), (int) (resourceImage.getHeight() * scale), true);
        }
    }

    /**
     * Frees the bitmaps and rebuilds synchronously in widget mode, so the frame image is loaded,
     * then switches to live-wallpaper output. tempSteps is cleared so the step text is refitted to
     * the new paints.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempSteps = "";
    }

    /**
     * Paints the dial and frame centered at (xOffset, yOffset). A nonzero "wallpaperSize" replaces
     * xOffset with the canvas center. Placement 2 puts the frame top 2.5 percent below the canvas
     * top, placement 3 centers it at 66 percent of the height, and any other value puts its bottom
     * 14 percent above the canvas bottom.
     */
    public void setLiveWallpaper(Canvas wallpaperCanvas, float xOffset) {
        if (wallpaperCanvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    xOffset = wallpaperCanvas.getWidth() / 2;
                }
                float yOffset;
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    // For a 2000 px tall canvas and a 600 px frame: placement 2 gives y = 50 + 300
                    // = 350, placement 3 gives 1320 − 300 = 1020, and other values give 2000 − 280
                    // − 300 = 1420.
                    yOffset = 0 + (0.025f * wallpaperCanvas.getHeight()) + emptyWatch.getHeight() / 2;
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    yOffset = (0.66f * wallpaperCanvas.getHeight()) - emptyWatch.getHeight() / 2;
                } else {
                    yOffset = wallpaperCanvas.getHeight() - (0.14f * wallpaperCanvas.getHeight()) - emptyWatch.getHeight() / 2;
                }

                // The dial goes first and the frame over it, so the frame's opaque parts cover the
                // dial edge.
                wallpaperCanvas.drawBitmap(palletBitmap, xOffset - palletBitmap.getWidth() / 2, yOffset - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                wallpaperCanvas.drawBitmap(emptyWatch, xOffset - emptyWatch.getWidth() / 2, yOffset - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns widgetBitmap unchanged when the display's smaller side is larger than its width, and
     * otherwise scales it down to a square of that side. For a 1080 × 2340 display and screenSize
     * 900 (widget 1260 px) the result is 1080 × 1080. Returns null if scaling fails.
     */
    public Bitmap getWidgetBitmap() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;

        if (smaller(width, height) > widgetBitmap.getWidth()) {
            return widgetBitmap;
        }
        try {
            return resizeBitmap(widgetBitmap, smaller(width, height), smaller(width, height));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads one of eight frame images at 1.48 times screenSize through Utils; any index outside 0
     * to 7 leaves the current frame in place.
     */
    public void setupWidgetImage(int imageIndex){
        switch (imageIndex){
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;
        }
    }

    /**
     * Returns null instead of throwing when scaling fails, so callers must handle null.
     */
    private Bitmap resizeBitmap(Bitmap bmp, int width, int height) {

        try {
            return Bitmap.createScaledBitmap(bmp, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws 12 hour ticks 30 degrees apart from an inner radius out to the dial edge. With x = sin
     * and y = −cos, index 0 points to 12 o'clock and index 3 (π/2) to 3 o'clock.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius, outerTickRadius;
        outerTickRadius = mCenterX;
        // A 600 px dial uses 20 px ticks, widgets 40 px and other sizes 10 px, all in unscaled
        // pixels.
        if (screenSize == 600) {
            innerTickRadius = mCenterX - 20;
        } else {
            if (isWidget) {
                innerTickRadius = mCenterX - 40;
            } else {
                innerTickRadius = mCenterX - 10;
            }
        }
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;

            canvas.drawLine(mCenterX + innerX, this.mCenterY + innerY,
                    mCenterX + outerX, this.mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and hands it to the current output. Widget output has no
     * redraw loop, so weather, frame, colors and zones are reloaded on each call instead.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }
        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }
        // While images are being rebuilt only a black disc is painted.
        if (drawClock) {
            setTime();
            // Nothing is drawn over the previous frame until onVisibilityChanged has run once.
            if (isWatchfaceReady) {
                drawBackground(canvas);
                // Complications are skipped in ambient mode when "isDrawCompsSwitch" is off.
                if (drawComps()) {
                    drawDigital(canvas);
                }
            }
        } else {
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 1, backgroundPaint);
        }
        // The mask is applied on every frame; before the mask has been decoded the draw throws,
        // and the exception is only logged.
        try {
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A fresh bitmap 1.4 times screenSize holds the dial centered under the frame: for 400 px,
        // a 560 px square with the dial offset by 80 px.
        if (isWidget) {
            widgetBitmap = Bitmap.createBitmap((int) (1.4 * screenSize), (int) (1.4 * screenSize), Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(widgetBitmap);
            canvas2.drawBitmap(palletBitmap, canvas2.getWidth() / 2 - palletBitmap.getWidth() / 2, canvas2.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
            canvas2.drawBitmap(emptyWatch, canvas2.getWidth() / 2 - emptyWatch.getWidth() / 2, canvas2.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
        } else if (!isLiveWallpaper) {
            // Only non-widget, non-wallpaper output goes to the ImageView, and only when one was
            // supplied.
            if (imageView != null) {
                imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * Picks the outline background when ambient or always-ambient is combined with OUTLINE_MODE,
     * and the colored layers otherwise, recording the choice in drawAmbient for the complications
     * drawn after it.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {
            drawAmbient = false;
            backgroundNonAmbient(canvas);
        }
    }

    /**
     * Outline background: black disc, ambient-tinted artwork, then the tick marks.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundPaint);
        canvas.drawBitmap(backgroundAmbientBitmap, mCenterX - backgroundAmbientBitmap.getWidth() / 2, mCenterY - backgroundAmbientBitmap.getHeight() / 2, ambientColorTintPaint);
        drawTicks(canvas);
    }

    /**
     * The field is an int, so the compound subtraction truncates: with a step of 4.5, 0 becomes
     * (int) −4.5 = −4, then (int) −8.5 = −8, so each frame moves 4 degrees. The angle resets to 0
     * once it reaches −360.
     */
    private void setGearRotateDegree(float i) {
        gearRotateDegree -= i;
        if (gearRotateDegree <= -360) {
            gearRotateDegree = 0;
        }
    }

    /**
     * Layers back to front: background1, optional tint disc, gear, background2, background3, large
     * markers, shadows. Each later layer covers the earlier ones, so the order sets what is
     * visible.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        canvas.drawBitmap(background1Bitmap, mCenterX - background1Bitmap.getWidth() / 2, mCenterY - background1Bitmap.getHeight() / 2, backgroundBitmapPaint);
        if (sharedPrefs.getBoolean("isBackground1Switch", false)) {
            canvas.drawCircle(mCenterX, mCenterY, background1Bitmap.getWidth() / 2, backgroundColorTintPaint);
        }
        if (sharedPrefs.getBoolean("isBackground2Switch", true)) {
            // In ambient, always-ambient, widget output or with animation off, the gear is drawn
            // at its current angle without turning.
            if (sharedPrefs.getBoolean("inAmbientMode", false)
                    || !sharedPrefs.getBoolean("isAnimated", false)
                    || isWidget
                    || sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                canvas.save();
                canvas.rotate(gearRotateDegree, mCenterX, mCenterY);
                canvas.drawBitmap(gearBitmap, mCenterX - gearBitmap.getWidth() / 2, mCenterY - gearBitmap.getHeight() / 2, colorHighlight2TintBitmapPaint);
                canvas.restore();
            } else {
                // The speed is scaled like the other sizes: "animationSpeed" 3 on a 600 px dial
                // turns the gear 6 degrees per frame.
                float animationSpeed = (screenSize / 300f) * sharedPrefs.getInt("animationSpeed", 3);
                setGearRotateDegree(animationSpeed);
                canvas.save();
                canvas.rotate(gearRotateDegree, mCenterX, mCenterY);
                canvas.drawBitmap(gearBitmap, mCenterX - gearBitmap.getWidth() / 2, mCenterY - gearBitmap.getHeight() / 2, colorHighlight2TintBitmapPaint);
                canvas.restore();
            }
        }
        canvas.drawBitmap(background2Bitmap, mCenterX - background2Bitmap.getWidth() / 2, mCenterY - background2Bitmap.getHeight() / 2, backgroundBitmapPaint);
        canvas.drawBitmap(background3Bitmap, mCenterX - background3Bitmap.getWidth() / 2, mCenterY - background3Bitmap.getHeight() / 2, backgroundBitmapPaint);
        canvas.drawBitmap(largeMarkerBitmap, mCenterX - largeMarkerBitmap.getWidth() / 2, mCenterY - largeMarkerBitmap.getHeight() / 2, colorHighlight2TintBitmapPaint);
        canvas.drawBitmap(shadowsBitmap, mCenterX - shadowsBitmap.getWidth() / 2, mCenterY - shadowsBitmap.getHeight() / 2, backgroundBitmapPaint);
    }

    /**
     * Loads a complication icon PNG from the "PelteRa/WatchFaces/icons" folder in external
     * storage, named as the first segment of SHARED_PREF_NAME plus
     * "_COMPLICATION_<slot>_icon.png". It returns null when the write permission is missing, the
     * file cannot be decoded, or the id has no case.
     */
    private Bitmap getIcon(int iconType) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PelteRa/WatchFaces/icons");
            String[] prefTemp = SHARED_PREF_NAME.split("_");
            File file = null;
            switch (iconType) {
                case COMPLICATION_DIGITAL:
                    file = new File(dir + "/" + prefTemp[0] + "_COMPLICATION_DIGITAL_icon.png");
                    break;
                case COMPLICATION_DATE:
                    file = new File(dir + "/" + prefTemp[0] + "_COMPLICATION_DATE_icon.png");
                    break;
                case COMPLICATION_STEP:
                    file = new File(dir + "/" + prefTemp[0] + "_COMPLICATION_STEP_icon.png");
                    break;
                case COMPLICATION_PHONE:
                    file = new File(dir + "/" + prefTemp[0] + "_COMPLICATION_PHONE_icon.png");
                    break;
                case COMPLICATION_WATCH:
                    file = new File(dir + "/" + prefTemp[0] + "_COMPLICATION_WATCH_icon.png");
                    break;
                case COMPLICATION_WEATHER:
                    file = new File(dir + "/" + prefTemp[0] + "_COMPLICATION_WEATHER_icon.png");
                    break;
            }
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // For an id without a case file stays null; the resulting exception is caught
                // below and null is returned.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        return null;
    }

    /**
     * Fits an image inside a maxSizeDp square, keeping its aspect ratio: 100 × 50 into 30 uses
     * min(0.3, 0.6) = 0.3 and gives 30 × 15. On an exception the input is returned as is;
     * isWatchface is the bilinear filter flag.
     */
    public Bitmap scaleBitmap(Bitmap bitmapImage, float maxSizeDp, boolean isWatchface) {
        try {
            int width = bitmapImage.getWidth();
            int height = bitmapImage.getHeight();
            float scale = Math.min(maxSizeDp / width, maxSizeDp / height);
            int destWidth = Math.round(width * scale);
            int destHeight = Math.round(height * scale);
            return Bitmap.createScaledBitmap(bitmapImage, destWidth, destHeight, isWatchface);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapImage;
    }

    /**
     * Returns up to maxLineChars characters starting at startChar, or the whole string when it
     * already fits. "Hello world" with start 3 and max 5 gives "lo wo"; a start near the end gives
     * just the rest of the string. Index errors return the whole string.
     */
    private String getTickerText(String string, int startChar, int maxLineChars) {
        if (string.length() > maxLineChars) {
            try {

                int stringLength = string.length();
                if ((maxLineChars + startChar) >= stringLength) {
                    return string.substring(startChar, stringLength);
                } else {
                    return string.substring(startChar, maxLineChars + startChar);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                return string;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                return string;
            } catch (Exception e) {
                e.printStackTrace();
                return string;
            }
        }
        return string;
    }

    /**
     * With direction 0 it moves one character forward and wraps to 0 at the last index; any other
     * direction leaves the position unchanged.
     */
    private int setStartCharacter(String string, int startCharacter, int direction) {
        if (direction == 0) {
            if (startCharacter < string.length() - 1) {
                return startCharacter + 1;
            } else {
                return 0;
            }
        } else {
            return startCharacter;
        }
    }

    /**
     * Shrinks the paint's text size 1 px at a time until the string fits compWidth. The paint
     * itself keeps the new size, so several calls on one paint leave the size that fits the widest
     * of those strings.
     */
    private float resizePaintTextSize(String stringValue, float compWidth, Paint paint) {
        float textSize = paint.getTextSize();
        boolean complete = false;

        while (!complete) {
            boolean tooWide = paint.measureText(stringValue) > compWidth;
            if (tooWide) {
                textSize = textSize - 1;
                paint.setTextSize(textSize);
            } else {
                complete = true;
            }
        }
        return textSize;
    }

    /**
     * Draws the plate behind a complication slot, choosing outline artwork or rings when
     * drawAmbient is set and the colored plates otherwise.
     */
    private void drawCompBackground(int compId, Canvas canvas) {

        switch (compId) {
            case COMPLICATION_DIGITAL:
                if (drawAmbient) {
                    canvas.drawBitmap(digitalAmbientPlateBitmap, compXCenterArray.get(compId) - (digitalAmbientPlateBitmap.getWidth() / 2), compYCenterArray.get(compId) - (digitalAmbientPlateBitmap.getHeight() / 2), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(digitalPlateBitmap, compXCenterArray.get(compId) - (digitalPlateBitmap.getWidth() / 2), compYCenterArray.get(compId) - (digitalPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_DATE:
                if (drawAmbient) {
                    canvas.drawBitmap(datePlateAmbientBitmap, compXCenterArray.get(compId) - (datePlateAmbientBitmap.getWidth() / 2), compYCenterArray.get(compId) - (datePlateAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                } else {
                    // The date plate has two layers: an untinted bottom and a top tinted with the
                    // highlight2 color.
                    canvas.drawBitmap(datePlateBottomBitmap, compXCenterArray.get(compId) - (datePlateBottomBitmap.getWidth() / 2), compYCenterArray.get(compId) - (datePlateBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.drawBitmap(datePlateBitmap, compXCenterArray.get(compId) - (datePlateBitmap.getWidth() / 2), compYCenterArray.get(compId) - (datePlateBitmap.getHeight() / 2), colorHighlight2TintBitmapPaint);
                }
                break;
            case COMPLICATION_WATCH:
                if (drawAmbient) {
                    // A new Paint is opaque black by default, so this first disc blanks the area
                    // before the tinted ring is stroked at 45 percent of the plate width.
                    canvas.drawCircle(compXCenterArray.get(compId), compYCenterArray.get(compId), 0.45f * plateBitmap.getWidth(), new Paint());
                    canvas.drawCircle(compXCenterArray.get(compId), compYCenterArray.get(compId), 0.45f * plateBitmap.getWidth(), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(plateBitmap, compXCenterArray.get(compId) - (plateBitmap.getWidth() / 2), compYCenterArray.get(compId) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_STEP:
                if (drawAmbient) {
                    canvas.drawCircle(compXCenterArray.get(compId), compYCenterArray.get(compId), 0.45f * plateBitmap.getWidth(), new Paint());
                    canvas.drawCircle(compXCenterArray.get(compId), compYCenterArray.get(compId), 0.45f * plateBitmap.getWidth(), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(plateBitmap, compXCenterArray.get(compId) - (plateBitmap.getWidth() / 2), compYCenterArray.get(compId) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one complication slot, using either third-party data stored in preferences as an
     * underscore-separated string or the built-in content (digital clock, date, battery, steps and
     * weather). For third-party data the first matching layout wins: icon, small image, long text,
     * ranged arc, then plain text.
     */
    private void drawComplications(int compId, Canvas canvas) {
        String complicationType, complicationTitle, complicationText;

        // get size
        float compWidth = compWidthArray.get(compId);
        // Slot size and center come from the arrays filled in scaleAllImages.
        float compHeight = compHeightArray.get(compId);
        float compXCenter = compXCenterArray.get(compId);
        float compYCenter = compYCenterArray.get(compId);
        Bitmap icon = null;
        Bitmap scaledIcon;

        switch (compId) {
            case COMPLICATION_DIGITAL:
                if (sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    String data = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
                    float percent = -1, range = -1, activity = -1;
                    boolean isTextOrImage = false, isDrawLongText = false;
                    complicationType = "";
                    complicationTitle = "";
                    complicationText = "";
                    String[] temp = data.split("_");
                    // Fields: [0] image flag, [1] type and also the title, [2] text, [3] value,
                    // [4] minimum, [5] maximum, [6] long-text flag. With fewer than seven fields
                    // the defaults stay, no layout matches, and nothing is drawn, not even the
                    // plate.
                    if (temp.length >= 7) {
                        isTextOrImage = Boolean.parseBoolean(temp[0]);
                        isDrawLongText = Boolean.parseBoolean(temp[6]);
                        complicationType = temp[1];
                        complicationTitle = temp[1];
                        complicationText = temp[2];
                        activity = Float.parseFloat(temp[3]);
                        percent = Float.parseFloat(temp[4]);
                        range = Float.parseFloat(temp[5]);
                        // Both branches compute range minus percent: a minimum of 20 and a maximum
                        // of 100 give a span of 80, and a minimum of −20 gives 120.
                        if (percent != -1) {
                            if (percent < 0) {
                                range += percent * -1;
                            } else {
                                range -= percent;
                            }
                            if (activity < 0) {
                                activity += activity * -1;
                            }
                        }
                    }

                    if (isTextOrImage) {
                        icon = getIcon(compId);
                    }
                    // The icon layouts need a decoded icon; without one the code falls through to
                    // the text and arc layouts.
                    if (complicationType.equals("TYPE-ICON") && icon != null) {
                        drawCompBackground(compId, canvas);
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight * 1.75f, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (complicationType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        drawCompBackground(compId, canvas);
                        if (icon != null) {
                            // A text of "1" draws the image at the full 21.7 percent of the dial
                            // width, about 86.7 px on a 400 px dial; any other text draws it at
                            // three quarters of that, about 65 px.
                            if (complicationText.equals("1")) {
                                float iconSize = screenWidth * .216804208f;
                                scaledIcon = scaleBitmap(icon, iconSize, true);
                            } else {
                                float iconSize = screenWidth * .216804208f;
                                scaledIcon = scaleBitmap(icon, iconSize * .75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), shortcutPaint);
                            }
                        }
                    } else if (isDrawLongText) {
                        drawCompBackground(compId, canvas);
                        if (complicationTitle.length() >= 1) {
                            // setLongText splits the title into up to three greedy lines of about
                            // 15 characters, always returning three entries with empty strings for
                            // unused lines.
                            int maxStringLength = 15;
                            ArrayList<String> stringArray = setLongText(complicationTitle, maxStringLength);
                            if (stringArray.get(2) != "") {
                                // Each resize call can only shrink the paint, so after the three
                                // calls all lines share the size that fits the widest line.
                                resetTextPaint(complicationLongTextPaint, 18);
                                resizePaintTextSize(stringArray.get(0), compWidth, complicationLongTextPaint);
                                resizePaintTextSize(stringArray.get(1), compWidth, complicationLongTextPaint);
                                resizePaintTextSize(stringArray.get(2), compWidth, complicationLongTextPaint);
                                canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * .50f), complicationLongTextPaint);
                                canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .30f), complicationLongTextPaint);
                                canvas.drawText(stringArray.get(2), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.3f), complicationLongTextPaint);
                            } else {
                                if (stringArray.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 18);
                                    resizePaintTextSize(stringArray.get(0), compWidth, complicationLongTextPaint);
                                    resizePaintTextSize(stringArray.get(1), compWidth, complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * .20f), complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .90f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 18);
                                    resizePaintTextSize(stringArray.get(0), compWidth, complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .30f), complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (activity != -1) {
                        drawCompBackground(compId, canvas);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float fullSweepDegree = 340.0f;
                            // The sweep is 340 × value / span: a value of 40 over a span of 80
                            // gives 170 degrees. Starting at −80 (10 degrees past 12 o'clock), a
                            // full 340-degree arc leaves a 20-degree gap centered at the top.
                            float sweepDegree = (fullSweepDegree / range) * activity;

                            if (!drawAmbient) {
                                // The grey background track is drawn only in the colored look.
                                canvas.drawArc(compXCenter - (compWidth * .45f), compYCenter - (compWidth * .45f), compXCenter + (compWidth * .45f), compYCenter + (compWidth * .45f), -80, 340, false, compRangedValue1Paint);// drawing of the background range bar
                            }
                            canvas.drawArc(compXCenter - (compWidth * .45f), compYCenter - (compWidth * .45f), compXCenter + (compWidth * .45f), compYCenter + (compWidth * .45f), -80, sweepDegree, false, compRangedValue2Paint);
                        }
                        // The icon is loaded a second time here, in case the long-text branch
                        // above was skipped.
                        if (isTextOrImage) {
                            icon = getIcon(compId);
                        }
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight * .80f, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() * 1f), weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 1f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter - (complicationTextPaint.getTextSize() * .3f), complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationText, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * .9f), complicationTextPaint);
                        }
                    } else if (complicationTitle.length() >= 1) {
                        drawCompBackground(compId, canvas);
                        // Text longer than one character gets a two-line layout at a smaller base
                        // size.
                        if (complicationText.length() > 1) {
                            resetTextPaint(complicationTextPaint, 14);
                            resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                            resizePaintTextSize(complicationText, compWidth, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter - (canvas.getHeight() * .01f), complicationTextPaint);
                            canvas.drawText(complicationText, compXCenter, compYCenter + (canvas.getHeight() * .04f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter + (canvas.getHeight() * .01f), complicationTextPaint);
                        }
                    }
                } else {
                    // Built-in digital clock, drawn while "isDigitalSwitch" is on (the default).
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        drawCompBackground(compId, canvas);
                        long now = System.currentTimeMillis();
                        // digitalCalendar keeps the zone set by setTimeZones, so the digital clock
                        // can show a different zone than the hands.
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        String second = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        String minute = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        String hour;
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hour = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            // Calendar.HOUR is 0 at noon and midnight, so 0 is shown as 12, and
                            // single digits get a leading space so the colon stays in place: 9
                            // becomes " 9".
                            int twelveHour = digitalCalendar.get(Calendar.HOUR);
                            hour = String.valueOf(twelveHour == 0 ? 12 : twelveHour);
                            if (hour.length() == 1) { // pad to two characters
                                hour = " " + hour;
                            }
                        }
                        // Hours and minutes sit 4 percent of the width left of center; seconds and
                        // AM/PM share a column 12.5 percent right of center, seconds raised above
                        // the baseline and AM/PM on it.
                        canvas.drawText(hour + ":" + minute, compXCenter - screenWidth * .04f, (compYCenter + (digitalHourPaint.getTextSize() * .36f)), digitalHourPaint);
                        // Seconds are hidden in ambient mode and on widgets, which are not redrawn
                        // every second.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false)) {
                            if (!isWidget) {
                                canvas.drawText(second, compXCenter + screenWidth * .125f, compYCenter - (digitalSecondsPaint.getTextSize() * .1f), digitalSecondsPaint);
                            }
                        }
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), compXCenter + screenWidth * .125f, compYCenter + (digitalHourPaint.getTextSize() * .36f), digitalAmPmPaint);
                        }
                    }
                }
                // digital
                break;
            case COMPLICATION_PHONE:
                break;
            case COMPLICATION_DATE:
                // Third-party date data uses only the icon and small-image layouts; field [2]
                // serves as the title, and "1" selects the full image size.
                if (sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    String data = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");
                    boolean isTextOrImage = false, isDrawLongText = false;
                    complicationType = "";
                    complicationTitle = "";
                    String[] temp = data.split("_");
                    if (temp.length >= 7) {
                        isTextOrImage = Boolean.parseBoolean(temp[0]);
                        isDrawLongText = Boolean.parseBoolean(temp[6]);
                        complicationType = temp[1];
                        complicationTitle = temp[2];
                    }

                    if (isTextOrImage) {
                        icon = getIcon(compId);
                    }
                    if (complicationType.equals("TYPE-ICON") && icon != null) {
                        drawCompBackground(compId, canvas);
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight * 1f, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (complicationType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        drawCompBackground(compId, canvas);
                        if (icon != null) {
                            if (complicationTitle.equals("1")) {
                                float iconSize = screenWidth * .216804208f;
                                scaledIcon = scaleBitmap(icon, iconSize, true);
                            } else {
                                float iconSize = screenWidth * .216804208f;
                                scaledIcon = scaleBitmap(icon, iconSize * .75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), shortcutPaint);
                            }
                        }
                    }
                } else {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                        // date
                        drawCompBackground(compId, canvas);
                        // Month abbreviation and day number sit on either side of the slot center:
                        // on a 400 px dial, 15.1 px left and 21.4 px right of it.
                        date.setTime(System.currentTimeMillis());
                        canvas.drawText(monthFormat.format(date), compXCenter - (canvas.getWidth() * .037691154f), compYCenter + (datePaint.getTextSize() * .4f), datePaint);
                        canvas.drawText(dateFormat.format(date), compXCenter + (canvas.getWidth() * .053620690f), compYCenter + (datePaint.getTextSize() * .4f), datePaint);
                    }
                }
                break;
            case COMPLICATION_STEP:
                if (sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    String data = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");
                    float percent = -1, range = -1, activity = -1;
                    boolean isTextOrImage = false, isDrawLongText = false;
                    complicationType = "";
                    complicationTitle = "";
                    complicationText = "";
                    String[] temp = data.split("_");
                    if (temp.length >= 7) {
                        isTextOrImage = Boolean.parseBoolean(temp[0]);
                        isDrawLongText = Boolean.parseBoolean(temp[6]);
                        complicationType = temp[1];
                        complicationTitle = temp[1];
                        complicationText = temp[2];
                        activity = Float.parseFloat(temp[3]);
                        percent = Float.parseFloat(temp[4]);
                        range = Float.parseFloat(temp[5]);
                        if (percent != -1) {
                            if (percent < 0) {
                                range += percent * -1;
                            } else {
                                range -= percent;
                            }
                            if (activity < 0) {
                                activity += activity * -1;
                            }
                        }
                    }

                    if (isTextOrImage) {
                        icon = getIcon(compId);
                    }
                    if (complicationType.equals("TYPE-ICON") && icon != null) {
                        drawCompBackground(compId, canvas);
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight * 1.75f, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (complicationType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        drawCompBackground(compId, canvas);
                        if (icon != null) {
                            if (complicationText.equals("1")) {
                                float iconSize = screenWidth * .216804208f;
                                scaledIcon = scaleBitmap(icon, iconSize, true);
                            } else {
                                float iconSize = screenWidth * .216804208f;
                                scaledIcon = scaleBitmap(icon, iconSize * .75f, true);
                            }

                            if (drawAmbient) {
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), shortcutPaint);
                            }
                        }
                    } else if (isDrawLongText) {
                        drawCompBackground(compId, canvas);
                        if (complicationTitle.length() >= 1) {
                            // The step and watch slots wrap at 9 characters and allow text 20
                            // percent wider than the slot.
                            int maxStringLength = 9;
                            ArrayList<String> stringArray = setLongText(complicationTitle, maxStringLength);
                            float mCompWidth = compWidth * 1.2f;
                            // With an icon, at most two lines fit below it; without one, up to
                            // three lines are centered in the slot.
                            if (icon != null) {
                                scaledIcon = scaleBitmap(icon, compHeight, true);
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() * 1.2f), weatherBitmapPaint);
                                if (stringArray.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 18);
                                    resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(stringArray.get(1), mCompWidth, complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .40f), complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.40f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 18);
                                    resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .30f), complicationLongTextPaint);
                                }
                            } else {
                                if (stringArray.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 18);
                                    resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(stringArray.get(1), mCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(stringArray.get(2), mCompWidth, complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * .50f), complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .30f), complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(2), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.3f), complicationLongTextPaint);
                                } else {
                                    if (stringArray.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 18);
                                        resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                        resizePaintTextSize(stringArray.get(1), mCompWidth, complicationLongTextPaint);
                                        canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * .20f), complicationLongTextPaint);
                                        canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .90f), complicationLongTextPaint);
                                    } else {
                                        resetTextPaint(complicationLongTextPaint, 18);
                                        resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                        canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .30f), complicationLongTextPaint);
                                    }
                                }
                            }
                        }
                    } else if (activity != -1) {
                        drawCompBackground(compId, canvas);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float fullSweepDegree = 340.0f;
                            float sweepDegree = (fullSweepDegree / range) * activity;

                            if (!drawAmbient) {
                                canvas.drawArc(compXCenter - (compWidth * .45f), compYCenter - (compWidth * .45f), compXCenter + (compWidth * .45f), compYCenter + (compWidth * .45f), -80, 340, false, compRangedValue1Paint);// drawing of the background range bar
                            }
                            canvas.drawArc(compXCenter - (compWidth * .45f), compYCenter - (compWidth * .45f), compXCenter + (compWidth * .45f), compYCenter + (compWidth * .45f), -80, sweepDegree, false, compRangedValue2Paint);
                        }
                        if (isTextOrImage) {
                            icon = getIcon(compId);
                        }
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight * .80f, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() * 1f), weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 1f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter - (complicationTextPaint.getTextSize() * .3f), complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationText, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * .9f), complicationTextPaint);
                        }
                    } else if (complicationTitle.length() >= 1) {
                        // The plain-text layout stacks the icon above the title, or the title
                        // above the text when there is no icon.
                        drawCompBackground(compId, canvas);
                        if (isTextOrImage) {
                            icon = getIcon(compId);
                        }
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (canvas.getHeight() * .05f) - scaledIcon.getHeight() / 2, weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter + (canvas.getHeight() * .05f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                            resizePaintTextSize(complicationText, compWidth, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter - (canvas.getHeight() * .02f), complicationTextPaint);
                            canvas.drawText(complicationText, compXCenter, compYCenter + (canvas.getHeight() * .06f), complicationTextPaint);
                        }
                    }
                } else {
                    // Built-in content: weather, steps, or both stacked in the one slot.
                    if (sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        drawCompBackground(compId, canvas);
                        if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            // With both shown, the temperature and its icon form the upper row and
                            // the step count and its icon the lower row; each icon is offset left
                            // by half the measured text width so the icon and text pair stays
                            // centered.
                            canvas.drawText(currentTemp, compXCenterArray.get(compId) + (weatherIconBitmap.getWidth() * .52f), compYCenterArray.get(compId) - (weatherTextPaint.getTextSize() * .36f), weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(compId) - (weatherTextPaint.measureText(currentTemp) / 2) - (weatherIconBitmap.getWidth() * .52f), compYCenterArray.get(compId) - (weatherIconBitmap.getHeight() * 1.4f), weatherBitmapPaint);
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            // Grouped with the default locale: 12345 becomes "12,345" in an
                            // English locale.
                            String stepString = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                            // The fit runs only when the step string changes, because
                            // resizePaintTextSize keeps shrinking stepTextPaint; the width left
                            // for the text is the slot width minus the icon width.
                            if (!stepString.equals(tempSteps)) {
                                resetTextPaint(stepTextPaint, 17);
                                resizePaintTextSize(stepString, compWidthArray.get(compId) - stepCounterBitmap.getWidth(), stepTextPaint);
                                tempSteps = stepString;
                            }
                            canvas.drawText(stepString, compXCenterArray.get(compId) + (stepCounterBitmap.getWidth() * .55f), compYCenterArray.get(compId) + (stepTextPaint.getTextSize() * .95f), stepTextPaint);
                            canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(compId) - (stepTextPaint.measureText(stepString) / 2) - (stepCounterBitmap.getWidth() * .55f), compYCenterArray.get(compId) + (stepCounterBitmap.getHeight() * .2f), weatherBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) && !sharedPrefs.getBoolean("isStepSwitch", false)) {
                            canvas.drawText(currentTemp, compXCenterArray.get(compId), compYCenterArray.get(compId) + (weatherTextPaint.getTextSize() * 1f), weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(compId) - (weatherIconBitmap.getWidth() / 2), compYCenterArray.get(compId) - (weatherIconBitmap.getHeight() * 1.1f), weatherBitmapPaint);
                        } else if (!sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            String stepString = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                            if (!stepString.equals(tempSteps)) {
                                // Steps alone start from a larger base size of 19 against the full
                                // slot width.
                                resetTextPaint(stepTextPaint, 19);
                                resizePaintTextSize(stepString, compWidthArray.get(compId), stepTextPaint);
                                tempSteps = stepString;
                            }
                            canvas.drawText(stepString, compXCenterArray.get(compId), compYCenterArray.get(compId) + (stepTextPaint.getTextSize() * 1f), stepTextPaint);
                            canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(compId) - (stepCounterBitmap.getWidth() / 2), compYCenterArray.get(compId) - (stepCounterBitmap.getHeight() * 1.4f), weatherBitmapPaint);
                        }
                    }
                }
                //step
                break;
            case COMPLICATION_WEATHER:

                break;
            case COMPLICATION_WATCH:
                if (sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    String data = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");
                    float percent = -1, range = -1, activity = -1;
                    boolean isTextOrImage = false, isDrawLongText = false;
                    complicationType = "";
                    complicationTitle = "";
                    complicationText = "";
                    String[] temp = data.split("_");
                    if (temp.length >= 7) {
                        isTextOrImage = Boolean.parseBoolean(temp[0]);
                        isDrawLongText = Boolean.parseBoolean(temp[6]);
                        complicationType = temp[1];
                        complicationTitle = temp[1];
                        complicationText = temp[2];
                        activity = Float.parseFloat(temp[3]);
                        percent = Float.parseFloat(temp[4]);
                        range = Float.parseFloat(temp[5]);
                        if (percent != -1) {
                            if (percent < 0) {
                                range += percent * -1;
                            } else {
                                range -= percent;
                            }
                            if (activity < 0) {
                                activity += activity * -1;
                            }
                        }
                    }

                    if (isTextOrImage) {
                        icon = getIcon(compId);
                    }
                    if (complicationType.equals("TYPE-ICON") && icon != null) {
                        drawCompBackground(compId, canvas);
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight * 1.75f, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (complicationType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        drawCompBackground(compId, canvas);
                        if (icon != null) {
                            if (complicationText.equals("1")) {
                                float iconSize = screenWidth * .216804208f;
                                scaledIcon = scaleBitmap(icon, iconSize, true);
                            } else {
                                float iconSize = screenWidth * .216804208f;
                                scaledIcon = scaleBitmap(icon, iconSize * .75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() / 2), shortcutPaint);
                            }
                        }
                    } else if (isDrawLongText) {
                        drawCompBackground(compId, canvas);
                        if (complicationTitle.length() >= 1) {
                            int maxStringLength = 9;
                            ArrayList<String> stringArray = setLongText(complicationTitle, maxStringLength);
                            float mCompWidth = compWidth * 1.2f;
                            if (icon != null) {
                                scaledIcon = scaleBitmap(icon, compHeight, true);
                                canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() * 1.2f), weatherBitmapPaint);
                                if (stringArray.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 18);
                                    resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(stringArray.get(1), mCompWidth, complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .40f), complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.40f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 18);
                                    resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .30f), complicationLongTextPaint);
                                }
                            } else {
                                if (stringArray.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 18);
                                    resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(stringArray.get(1), mCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(stringArray.get(2), mCompWidth, complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * .50f), complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .30f), complicationLongTextPaint);
                                    canvas.drawText(stringArray.get(2), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.3f), complicationLongTextPaint);
                                } else {
                                    if (stringArray.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 18);
                                        resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                        resizePaintTextSize(stringArray.get(1), mCompWidth, complicationLongTextPaint);
                                        canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * .20f), complicationLongTextPaint);
                                        canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .90f), complicationLongTextPaint);
                                    } else {
                                        resetTextPaint(complicationLongTextPaint, 18);
                                        resizePaintTextSize(stringArray.get(0), mCompWidth, complicationLongTextPaint);
                                        canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * .30f), complicationLongTextPaint);
                                    }
                                }
                            }
                        }
                    } else if (activity != -1) {
                        drawCompBackground(compId, canvas);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float fullSweepDegree = 340.0f;
                            float sweepDegree = (fullSweepDegree / range) * activity;

                            if (!drawAmbient) {
                                canvas.drawArc(compXCenter - (compWidth * .45f), compYCenter - (compWidth * .45f), compXCenter + (compWidth * .45f), compYCenter + (compWidth * .45f), -80, 340, false, compRangedValue1Paint);// drawing of the background range bar
                            }
                            canvas.drawArc(compXCenter - (compWidth * .45f), compYCenter - (compWidth * .45f), compXCenter + (compWidth * .45f), compYCenter + (compWidth * .45f), -80, sweepDegree, false, compRangedValue2Paint);
                        }
                        if (isTextOrImage) {
                            icon = getIcon(compId);
                        }
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight * .80f, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (scaledIcon.getHeight() * 1f), weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 1f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter - (complicationTextPaint.getTextSize() * .3f), complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationText, compWidth * .6f, complicationTextPaint);
                            canvas.drawText(complicationText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * .9f), complicationTextPaint);
                        }
                    } else if (complicationTitle.length() >= 1) {
                        drawCompBackground(compId, canvas);
                        if (isTextOrImage) {
                            icon = getIcon(compId);
                        }
                        if (icon != null) {
                            scaledIcon = scaleBitmap(icon, compHeight, true);
                            canvas.drawBitmap(scaledIcon, compXCenter - (scaledIcon.getWidth() / 2), compYCenter - (canvas.getHeight() * .05f) - scaledIcon.getHeight() / 2, weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter + (canvas.getHeight() * .05f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 18);
                            resizePaintTextSize(complicationTitle, compWidth, complicationTextPaint);
                            resizePaintTextSize(complicationText, compWidth, complicationTextPaint);
                            canvas.drawText(complicationTitle, compXCenter, compYCenter - (canvas.getHeight() * .02f), complicationTextPaint);
                            canvas.drawText(complicationText, compXCenter, compYCenter + (canvas.getHeight() * .06f), complicationTextPaint);
                        }
                    }
                } else {
                    // Built-in battery display for the watch, the phone, or both, from the stored
                    // percentage strings.
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false)) {
                        int percent, remainder;
                        // Arc radius of 7.68 percent of the dial width: about 30.7 px on a 400 px
                        // dial.
                        float watchOffset = 0.07683658f * canvas.getWidth();
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            percent = getBatteryPercent(sharedPrefs.getString("watchBattery", "100%"));
                            remainder = getBatteryPercent(sharedPrefs.getString("phoneBattery", "100%"));
                            drawCompBackground(compId, canvas);
                            if (drawAmbient) {
                                // In the outline look each arc gets 1.79 degrees per percent,
                                // starting one degree either side of 9 o'clock, so two full arcs
                                // still leave a small gap there.
                                canvas.drawArc(new RectF(compXCenter - watchOffset, compYCenter - watchOffset, compXCenter + watchOffset, compYCenter + watchOffset), 181, 1.79f * percent, false, colorGlow1TintBitmapPaint);
                                canvas.drawArc(new RectF(compXCenter - watchOffset, compYCenter - watchOffset, compXCenter + watchOffset, compYCenter + watchOffset), 179 - (1.79f * remainder), 1.79f * remainder, false, colorGlow2TintBitmapPaint);
                            } else {
                                canvas.drawBitmap(batteryPlateBottomBitmap, compXCenterArray.get(compId) - (batteryPlateBottomBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                                // Watch arc: from 9 o'clock clockwise over the top, 1.8 degrees
                                // per percent, so 50 percent ends at 12 o'clock. Phone arc: it
                                // always ends at 9 o'clock and starts 1.8 × percent earlier, so
                                // 100 percent fills the lower half from 3 o'clock.
                                canvas.drawArc(new RectF(compXCenter - watchOffset, compYCenter - watchOffset, compXCenter + watchOffset, compYCenter + watchOffset), 180, 1.8f * percent, false, colorGlow1TintBitmapPaint);
                                canvas.drawArc(new RectF(compXCenter - watchOffset, compYCenter - watchOffset, compXCenter + watchOffset, compYCenter + watchOffset), 180 - (1.8f * remainder), 1.8f * remainder, false, colorGlow2TintBitmapPaint);
                                canvas.drawBitmap(batteryPlateBothBitmap, compXCenterArray.get(compId) - (batteryPlateBothBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateBothBitmap.getHeight() / 2), backgroundBitmapPaint);
                                canvas.drawBitmap(batteryPlateTopBitmap, compXCenterArray.get(compId) - (batteryPlateTopBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateTopBitmap.getHeight() / 2), backgroundBitmapPaint);
                            }

                            // With the percentage shown, the number and icon sit side by side, the
                            // icon shifted left by half the measured text width.
                            if (sharedPrefs.getBoolean("isWatchPercent", false)) {
                                canvas.drawText(String.valueOf(percent), compXCenter + (watchIconBitmap.getWidth() * .6f), compYCenter - (watchBatteryTextPaint.getTextSize() * .3f), watchBatteryTextPaint);
                                canvas.drawBitmap(watchIconBitmap, compXCenter - (watchIconBitmap.getWidth() * .52f) - (watchBatteryTextPaint.measureText(String.valueOf(percent)) / 2), compYCenter - (watchIconBitmap.getHeight() * 1.25f), watchBitmapPaint);
                            } else {
                                canvas.drawBitmap(watchIconBitmap, compXCenter - (watchIconBitmap.getWidth() / 2), compYCenter - (watchIconBitmap.getHeight() * 1.35f), watchBitmapPaint);
                            }
                            if (sharedPrefs.getBoolean("isPhonePercent", false)) {
                                canvas.drawText(String.valueOf(remainder), compXCenter + (phoneIconBitmap.getWidth() * .6f), compYCenter + (phoneBatteryTextPaint.getTextSize() * .9f), phoneBatteryTextPaint);
                                canvas.drawBitmap(phoneIconBitmap, compXCenter - (phoneIconBitmap.getWidth() * .52f) - (phoneBatteryTextPaint.measureText(String.valueOf(remainder)) / 2), compYCenter + (phoneIconBitmap.getHeight() * .1f), phoneBitmapPaint);
                            } else {
                                canvas.drawBitmap(phoneIconBitmap, compXCenter - (phoneIconBitmap.getWidth() / 2), compYCenter + (phoneIconBitmap.getHeight() * .2f), phoneBitmapPaint);
                            }
                        } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            percent = getBatteryPercent(sharedPrefs.getString("watchBattery", "100%"));
                            drawCompBackground(compId, canvas);
                            if (drawAmbient) {
                                // A single battery fills a full circle from 12 o'clock, 3.6
                                // degrees per percent: 75 percent sweeps 270 degrees.
                                canvas.drawArc(new RectF(compXCenter - watchOffset, compYCenter - watchOffset, compXCenter + watchOffset, compYCenter + watchOffset), 270, 3.6f * percent, false, colorGlow1TintBitmapPaint);
                            } else {
                                canvas.drawBitmap(batteryPlateBottomBitmap, compXCenterArray.get(compId) - (batteryPlateBottomBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                                canvas.drawArc(new RectF(compXCenter - watchOffset, compYCenter - watchOffset, compXCenter + watchOffset, compYCenter + watchOffset), 270, 3.6f * percent, false, colorGlow1TintBitmapPaint);
                                canvas.drawBitmap(batteryPlateSingleBitmap, compXCenterArray.get(compId) - (batteryPlateSingleBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateSingleBitmap.getHeight() / 2), backgroundBitmapPaint);
                                canvas.drawBitmap(batteryPlateTopBitmap, compXCenterArray.get(compId) - (batteryPlateTopBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateTopBitmap.getHeight() / 2), backgroundBitmapPaint);
                            }
                            if (sharedPrefs.getBoolean("isWatchPercent", false)) {
                                canvas.drawBitmap(watchIconBitmap, compXCenter - (watchIconBitmap.getWidth() / 2), compYCenter - (watchIconBitmap.getHeight() * 1.3f), watchBitmapPaint);
                                canvas.drawText(String.valueOf(percent), compXCenter, compYCenter + (watchBatteryTextPaint.getTextSize() * .9f), watchBatteryTextPaint);
                            } else {
                                canvas.drawBitmap(watchIconBitmap, compXCenter - (watchIconBitmap.getWidth() / 2), compYCenter - (watchIconBitmap.getHeight() / 2), watchBitmapPaint);
                            }
                        } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            percent = getBatteryPercent(sharedPrefs.getString("phoneBattery", "100%"));
                            drawCompBackground(compId, canvas);
                            if (drawAmbient) {
                                canvas.drawArc(new RectF(compXCenter - watchOffset, compYCenter - watchOffset, compXCenter + watchOffset, compYCenter + watchOffset), 270, 3.6f * percent, false, colorGlow1TintBitmapPaint);
                            } else {
                                canvas.drawBitmap(batteryPlateBottomBitmap, compXCenterArray.get(compId) - (batteryPlateBottomBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                                canvas.drawArc(new RectF(compXCenter - watchOffset, compYCenter - watchOffset, compXCenter + watchOffset, compYCenter + watchOffset), 270, 3.6f * percent, false, colorGlow1TintBitmapPaint);
                                canvas.drawBitmap(batteryPlateSingleBitmap, compXCenterArray.get(compId) - (batteryPlateSingleBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateSingleBitmap.getHeight() / 2), backgroundBitmapPaint);
                                canvas.drawBitmap(batteryPlateTopBitmap, compXCenterArray.get(compId) - (batteryPlateTopBitmap.getWidth() / 2), compYCenterArray.get(compId) - (batteryPlateTopBitmap.getHeight() / 2), backgroundBitmapPaint);
                            }
                            if (sharedPrefs.getBoolean("isPhonePercent", false)) {
                                canvas.drawBitmap(phoneIconBitmap, compXCenter - (phoneIconBitmap.getWidth() / 2), compYCenter - (phoneIconBitmap.getHeight() * 1.3f), phoneBitmapPaint);
                                canvas.drawText(String.valueOf(percent), compXCenter, compYCenter + (phoneBatteryTextPaint.getTextSize() * .9f), phoneBatteryTextPaint);
                            } else {
                                canvas.drawBitmap(phoneIconBitmap, compXCenter - (phoneIconBitmap.getWidth() / 2), compYCenter - (phoneIconBitmap.getHeight() / 2), phoneBitmapPaint);
                            }
                        }
                    }
                }


                // watch
                break;
            default:
                break;
        }
    }


    // set other types of data

    private boolean isCurrentDay(Calendar time) {
        // Compares abbreviated weekday names only, so any date on the same weekday, in any week,
        // counts as today.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        String currentDate = dayFormat.format(Calendar.getInstance().getTime());
        String calendarDate = dayFormat.format(time.getTime());
        if (currentDate.equals(calendarDate)) {
            return true;
        }
        return false;
    }

    /**
     * The current day uses the paint that setupOptions(SECONDS_COLOR) recolors.
     */
    private Paint getDayPaint(boolean isCurrentDay) {
        if (isCurrentDay) {
            return dayCurrentTextPaint;
        }
        return dayTextPaint;
    }

    /**
     * Removes the "%" and parses the rest: "85%" gives 85, and text that is not a number gives
     * 100.
     */
    private int getBatteryPercent(String batteryString) {
        try {
            return Integer.parseInt(batteryString.replace("%", ""));
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    /**
     * Greedy word wrap into exactly three lines, padded with empty strings. The first word of a
     * line is always taken, even when longer than the limit; once a word does not fit, the
     * remaining words on that pass are skipped and wait for the next line. Words left after three
     * lines are dropped. An empty input returns an empty list.
     */
    private ArrayList<String> setLongText(String string, int maxCharPerLine) {
        List<String> stringSections = Arrays.asList(string.split(" "));
        ArrayList<String> stringSectionsArray = new ArrayList<String>(stringSections);
        ArrayList<String> finalText = new ArrayList<>();
        if (string.length() >= 1) {
            int lineLength2Complete = 3;
            for (int i = 0; i < lineLength2Complete; i++) {
                boolean complete = true;
                StringBuilder buildString = new StringBuilder();
                ArrayList<Integer> index = new ArrayList<>();
                if (stringSectionsArray.size() >= 1) {
                    for (int j = 0; j < stringSectionsArray.size(); j++) {
                        if (buildString.length() == 0) {
                            buildString.append(stringSectionsArray.get(j));
                            index.add(j);
                        } else {
                            // The space is not counted, so a line can reach maxCharPerLine + 1
                            // characters. With max 15, "Battery almost fully charged" gives
                            // "Battery almost" (14), then "fully charged", then "".
                            if ((buildString.length() + stringSectionsArray.get(j).length() <= maxCharPerLine) && complete) {
                                buildString.append(" ");
                                buildString.append(stringSectionsArray.get(j));
                                index.add(j);
                            } else {
                                complete = false;
                            }
                        }
                    }
                    if (index.size() >= 1) {
                        // Indices are removed from the highest down so each removal leaves the
                        // remaining indices valid; the int loop variable selects remove(int
                        // index), not remove(Object).
                        Collections.reverse(index);
                        for (int number : index) {
                            stringSectionsArray.remove(number);
                        }
                    }
                }
                if (buildString.length() >= 1) {
                    finalText.add(buildString.toString());
                } else {
                    finalText.add("");
                }
            }
        }
        return finalText;
    }

    /**
     * Complications are drawn outside ambient mode, and in ambient mode only while
     * "isDrawCompsSwitch" is on (the default).
     */
    private boolean drawComps() {
        return !sharedPrefs.getBoolean("inAmbientMode", false) || sharedPrefs.getBoolean("isDrawCompsSwitch", true);
    }

    /**
     * Draw order is digital, date, watch, step; the slots do not overlap, so the order only
     * matters for the shared paint sizes.
     */
    private void drawDigital(Canvas canvas) {
        drawComplications(COMPLICATION_DIGITAL, canvas);
        drawComplications(COMPLICATION_DATE, canvas);
        drawComplications(COMPLICATION_WATCH, canvas);
        drawComplications(COMPLICATION_STEP, canvas);
    }

    /**
     * Hand angles: 30 degrees per hour plus 0.5 per minute (truncated to a whole degree), 6 per
     * minute, and 6 per second. 3:30 gives an hour angle of 105; with smooth seconds, 12.5 s gives
     * 75 degrees instead of 72.
     */
    private void setTime() {
        analogCalendar.setTimeInMillis(System.currentTimeMillis());
        int analogHour = analogCalendar.get(Calendar.HOUR);
        int analogMinute = analogCalendar.get(Calendar.MINUTE);
        hourRotation = (int) ((analogHour * 30) + (analogMinute * .5f));
        minuteRotation = (analogMinute * 6);
        float secondDecimal = analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000f;

        if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {
            secondRotation = secondDecimal * 6;
        } else {
            secondRotation = analogCalendar.get(Calendar.SECOND) * 6;
        }
    }

    /**
     * Sweeps a hand up to its target on start, in steps from getSpeed, then snaps to the target
     * and clears the flag; after that, or without animation, it tracks the target directly. From 0
     * to 105 the steps are 30, 12, 11, 10, 9, 8, 7, 6, 5, 4, reaching 102, then it snaps to 105.
     */
    private void setRotation(int compId) {
        switch (compId) {
            case ROTATION_HOUR:
                // Animation runs only for the live view with "isAnalogAnimated" on, not for widget
                // or wallpaper output.
                if (startRotationArray.get(compId) && sharedPrefs.getBoolean("isAnalogAnimated", false) && !isWidget && !isLiveWallpaper) {
                    float speed = getSpeed(rotationArray.get(compId), hourRotation);
                    if ((rotationArray.get(compId) + speed) < hourRotation) {
                        rotationArray.put(compId, rotationArray.get(compId) + getSpeed(rotationArray.get(compId), hourRotation));
                    } else {
                        startRotationArray.put(compId, false);
                        rotationArray.put(compId, hourRotation);
                    }
                } else {
                    rotationArray.put(compId, hourRotation);
                }
                break;
            case ROTATION_MINUTE:
                if (startRotationArray.get(compId) && sharedPrefs.getBoolean("isAnalogAnimated", false) && !isWidget && !isLiveWallpaper) {
                    float speed = getSpeed(rotationArray.get(compId), minuteRotation);
                    if ((rotationArray.get(compId) + speed) < minuteRotation) {
                        rotationArray.put(compId, rotationArray.get(compId) + getSpeed(rotationArray.get(compId), minuteRotation));
                    } else {
                        startRotationArray.put(compId, false);
                        rotationArray.put(compId, minuteRotation);
                    }
                } else {
                    rotationArray.put(compId, minuteRotation);
                }
                break;
            case ROTATION_SECOND:
                if (startRotationArray.get(compId) && sharedPrefs.getBoolean("isAnalogAnimated", false) && !isWidget && !isLiveWallpaper) {
                    float speed = getSpeed(rotationArray.get(compId), secondRotation);
                    if ((rotationArray.get(compId) + speed) < secondRotation) {
                        rotationArray.put(compId, rotationArray.get(compId) + getSpeed(rotationArray.get(compId), secondRotation));
                    } else {
                        startRotationArray.put(compId, false);
                        rotationArray.put(compId, secondRotation);
                    }
                } else {
                    rotationArray.put(compId, secondRotation);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Registers digitalTimeReceiver for time and time-zone changes, once.
     */
    public void registerReceiver() {
        // Listens for system time and time-zone changes.
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            context.registerReceiver(digitalTimeReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Safe to call when not registered; the flag prevents the IllegalArgumentException that
     * unregistering an unknown receiver throws.
     */
    public void unregisterReceiver() {
        if (isReceiverRegistered) {
            context.unregisterReceiver(digitalTimeReceiver);
            isReceiverRegistered = false;
        }
    }


    public void setNumbers() { }


    /**
     * Widgets never register the time receiver; every call, visible or not, marks the face ready
     * so onDraw may draw the dial.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            initFormats();
        } else if (!isWidget) {
            unregisterReceiver();
        }
        isWatchfaceReady = true;
    }

    /**
     * Month abbreviation and day number formats in the device locale, bound to digitalCalendar so
     * the date follows the digital clock's zone.
     */
    private void initFormats() {
        monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        monthFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }


    /**
     * Clears stepsRequested once the API client connects.
     */
    @Override  // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override  // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override  // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }


    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * Shows Celsius unless "isCelciusRadio" is off, and stores the chosen text under "temp".
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Keeps only the first formatted line, and only when it is not null; otherwise the previous
     * dateString1 stays.
     */
    public void setDateStrings() {
        String[] dateStringArray = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev).getDateStringArray();
        if (dateStringArray[0] != null) {
            dateString1 = dateStringArray[0];
        }
    }

    /**
     * Rebuilds the temperature text and weather icon from the data store; drawClock is false
     * during the rebuild so a concurrent onDraw paints only the placeholder disc. The stored
     * "currentTemp" is used as the Fahrenheit value and converted for Celsius.
     */
    public void setWeather() {
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        // Like the step icon, the weather icon shrinks to 70 percent of the slot height when steps
        // are shown beside it.
        if (sharedPrefs.getBoolean("isStepSwitch", false)) {
            weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), compHeightArray.get(COMPLICATION_STEP) * .7f, true);
        } else {
            weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), compHeightArray.get(COMPLICATION_STEP), true);
        }
        drawClock = true;
    }

    /**
     * Posts MSG_UPDATE_TIME after "updateTime" milliseconds, only once the Handler exists.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 30));
        }
    }

    /**
     * Sets the time zones for the digital face and/or the analog subface
     */
    public void setTimeZones() {
        // An id other than "default" is passed to TimeZone.getTimeZone, which returns GMT for an
        // id it does not know; "default" follows the device zone.
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        } else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }
        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        } else {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Stops the redraw loop by removing the pending runnable; start resumes it.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setWidget(boolean isWidget) {
        this.isWidget = isWidget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean isLiveWallpaper) {
        this.isLiveWallpaper = isLiveWallpaper;
    }

    /**
     * Null-safe, so it can be called for bitmaps that were never decoded.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees the scaled layers, plates, icons and frame; palletBitmap and its canvas are kept. A
     * recycled bitmap cannot be drawn, so scaleAllImages must run again before the next onDraw.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(background1Bitmap);
        recycleBitmap(background2Bitmap);
        recycleBitmap(background3Bitmap);
        recycleBitmap(gearBitmap);
        recycleBitmap(largeMarkerBitmap);
        recycleBitmap(shadowsBitmap);
        recycleBitmap(plateBitmap);
        recycleBitmap(digitalPlateBitmap);
        recycleBitmap(digitalAmbientPlateBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(datePlateBottomBitmap);
        recycleBitmap(datePlateAmbientBitmap);
        recycleBitmap(batteryPlateBottomBitmap);
        recycleBitmap(batteryPlateSingleBitmap);
        recycleBitmap(batteryPlateBothBitmap);
        recycleBitmap(batteryPlateTopBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    /**
     * Step size in degrees for the startup sweep: 4 when within 10 degrees of the target, rising
     * to 12 within 75, and 30 for larger gaps, so a hand moves fast at first and slows as it nears
     * the target.
     */
    private float getSpeed(float startToP, float endP) {
        float speed = (endP - startToP);
        if (speed <= 10) {
            return 4;
        } else if (speed <= 15) {
            return 5;
        } else if (speed <= 20) {
            return 6;
        } else if (speed <= 25) {
            return 7;
        } else if (speed <= 35) {
            return 8;
        } else if (speed <= 45) {
            return 9;
        } else if (speed <= 55) {
            return 10;
        } else if (speed <= 65) {
            return 11;
        } else if (speed <= 75) {
            return 12;
        } else {
            return 30;
        }
    }

    /**
     * Returns the smaller of the two values.
     */
    private int smaller(int h, int w) {
        return h > w ? w : h;
    }

    /**
     * Counts 0, 1, 2, 3, 4 and then wraps back to 0.
     */
    private int updateLongTextRefresh(int count) {
        if (count <= 3) {
            count = count + 1;
        } else {
            count = 0;
        }
        return count;
    }
}
