/*
 * Animated weather scene drawn as a custom Android view: setWeather turns a numeric condition
 * code, a day/night flag and a temperature into a set of bitmap layers, such as clouds, sun or
 * moon, rain, snow, fog, lightning, a bat sprite and fireworks, each loaded through the shared
 * BitmapLoader. onDraw paints the loaded layers back to front. While setOnScreen(true) is in
 * force, onDraw also calls update and invalidate, so each frame advances the animation and
 * schedules the next one. update turns elapsed wall-clock time, clamped to 50 ms per call, into
 * the offsets, alphas, timers and frame indices that onDraw reads. A null bitmap field means that
 * layer is off, and both methods skip it. removeAllAnims runs on every scene change and on detach;
 * it drops the layers and zeroes the offsets so the next setWeather starts from a blank scene.
 */
package calveno.sevenofnine.agency.calveno.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;

import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.helper.BitmapLoader;
import calveno.sevenofnine.agency.calveno.model.MoonKt;

import io.realm.Realm;

import java.util.Random;

import org.joda.time.DateTime;

@SuppressWarnings("deprecation")
public class WeatherWindow extends View {
    /**
     * Device pixels in one dp, as an int from MeteoApp.dipToPixels. Every per-frame movement is
     * multiplied by it, so layers move at the same dp speed on any screen density.
     */
    private final int pixels1dp;
    /**
     * Reused on each frame for the rotating sun2 layer. It is reset before every use, so no
     * transform carries over between frames.
     */
    Matrix rotator;
    /**
     * Last condition code applied by setWeather. It starts at -1 and is set back to -1 on detach,
     * so the next setWeather call with any real code does not take the early return.
     */
    private int currentSign = -1;
    private int currentDayOrNight = -1, currentTemperature;
    /**
     * Drives the self-scheduling redraw loop at the end of onDraw. It is changed only through
     * setOnScreen.
     */
    private boolean onScreen;
    /**
     * True only when the last update advanced time. Rain, snow, the bat, lightning and fireworks
     * are drawn only when it is true, so they stay hidden during the start-up delay and while
     * nothing is moving.
     */
    private boolean thingsMoved;
    /**
     * Milliseconds still to absorb before motion resumes. update subtracts the clamped step from
     * it and moves nothing while it is positive.
     */
    private int delayTimer;
    private Bitmap cloudsFront, cloudsBack, cloudsGrayBack, cloudsGrayBackScaled, cloudsGrayFront, cloudsSlow;
    /**
     * Set for the dark gray-cloud conditions. It adds a second, lower gray front pass in onDraw
     * and a scaled back copy built by addCloudsGrayBackScaled.
     */
    private boolean cloudsBlackDouble;
    /**
     * Horizontal offsets in pixels, kept between 0 and the layer's bitmap width by the wrap checks
     * in update. Each layer is drawn at its offset and again one width to the left, so the strip
     * tiles without a gap.
     */
    private float clouds_front_x, clouds_back_x, clouds_gray_front_x, clouds_gray_back_x, clouds_gray_front_x2,
            clouds_gray_back_x2, clouds_slow_x;
    private Bitmap sun1, sun2, sun3, moon, sun_shining_bright;
    private Paint sun1Paint, brightPaint;
    private Bitmap snowMin, snowMid, snowMax, snowInBackground;
    private Bitmap fog;
    private float fog_x;
    private Bitmap rainMin, rainMid, rainMax;
    private float rain_min_y, rain_mid_y, rain_max_y;
    private float snow_min_y, snow_mid_y, snow_max_y, snow_inbackground_y;
    /**
     * angle is the rotation of sun2 in degrees and wraps to 0 before reaching 360. scale_bright is
     * a phase in radians that is fed to cos to pulse the halo.
     */
    private float angle, scale_bright;
    /**
     * Milliseconds per radian of halo phase. One full pulse takes 2π × 1273.48 ≈ 8001 ms, so about
     * 8 s.
     */
    private static final float BRIGHT_SCALE_SPEED = 1273.4797f;
    private Bitmap lighting;
    private Paint p, paint;
    /**
     * Set at construction. The first update after a long idle can see a large gap, which the 50 ms
     * clamp in update absorbs.
     */
    private long lastUpdateTime = System.currentTimeMillis(), currentTime;
    /**
     * flashAlpha and lightingAlpha count seconds since the current strike began and are turned
     * into fading alphas in onDraw. lightingDelta counts seconds since the last strike began and
     * is compared with lightingRandomSec.
     */
    private float flashAlpha, lightingAlpha, lightingDelta;
    private boolean flashIsVisible, lightingIsVisible;
    /**
     * Seconds to wait before the next strike, from 3 to 8. Zero means no wait has been picked yet,
     * and update then calls randomLighting.
     */
    private int lightingRandomSec;
    private final Random randomGen = new Random();
    /**
     * Eleven burst frames shared by four independent slots. Each array below holds one entry per
     * slot, indexed 0 to 3.
     */
    private Bitmap[] fireworks;
    private float[] fireworks_scale_factor = new float[4];
    private float[] fireworks_x = new float[4], fireworks_y = new float[4];
    private boolean[] fireworks_trigger = new boolean[4];
    private int[] fireworks_frame = new int[4];
    private float fireworksTime[] = new float[4];
    private float fireworksRandomTime[] = new float[4];
    private float fireworksDurationTime[] = new float[4];
    private Rect fireworksDest;
    private boolean lightingLeftOrRight;
    private Context context;
    private Bitmap[] batman;
    /**
     * Bat sprite state: position in pixels, seconds since the last frame change, frame index 0 to
     * 3, a vertical direction of -1, 0 or 1, a wait of 10 to 15 s before the flight and the
     * seconds waited so far.
     */
    private float batman_x, batman_y, batmanTime;
    private int batman_frame;
    private int batmanDirection;
    private int randomBatmanTime;
    private float batmanTimeDuration;
    private boolean batmanIsDead;
    private Vibrator vibration;
    private boolean pauseVibration;
    /**
     * Values of the dayOrNight argument to setWeather. Any value other than DAY gets the night
     * background.
     */
    public static final int DAY = 1;
    public static final int NIGHT = 2;
    private boolean isVibrating = false;
    /**
     * Each speed is a divisor: a layer moves pixels1dp × diff / speed pixels per update. For
     * example, with pixels1dp 3 and a 50 ms step, the front clouds move 150 / 60 = 2.5 px, so a
     * larger value is slower.
     */
    private static final float CLOUND_FRONT_SPEED = 60f;
    private static final float CLOUND_BACK_SPEED = 150f;
    private static final float CLOUND_GRAY_SPEED = 60f;
    private static final float CLOUND_GRAY2_SPEED = 50f;
    private static final float CLOUND_BACK2_SPEED = 170f;
    private static final float CLOUND_SLOW_SPEED = 150f;
    /**
     * The same formula moves rain, snow and fog, with rain and snow going downward. With pixels1dp
     * 3 and a 50 ms step, light rain falls 150 / 4 = 37.5 px per update, while light snow falls
     * 150 / 40 = 3.75 px.
     */
    private static final float RAIN_MIN_SPEED = 4;
    private static final float RAIN_MID_SPEED = 2;
    private static final float RAIN_MAX_SPEED = 2;
    private static final float SNOW_MIN_SPEED = 40;
    private static final float SNOW_MID_SPEED = 40;
    private static final float SNOW_MAX_SPEED = 20;
    private static final float SNOW_BACKGROUND_SPEED = 45;
    private static final float FOG_SPEED = 90;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Releases all layers when the view leaves the window; the next setWeather builds the scene
     * again, whatever it was.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeAllAnims();
        // Every layer was just nulled, so without this reset a setWeather call with the same
        // triple after reattach would return early and leave an empty view.
        currentSign = -1;
    }

    /**
     * Only suppresses the vibrate call in onDraw. Lightning is still drawn and timed as usual.
     */
    public void pauseVibration() {
        pauseVibration = true;
    }

    public void resumeVibration() {
        pauseVibration = false;
    }

    /**
     * Nulls every layer bitmap, including the fireworks frames and their per-slot arrays. The
     * fireworks branches in update and onDraw check fireworks first, so they never touch the
     * nulled arrays. The background color is not changed here.
     */
    public void removeAllAnims() {
        cloudsFront = null;
        cloudsBack = null;
        cloudsGrayFront = null;
        cloudsGrayBack = null;
        cloudsGrayBackScaled = null;
        sun1 = null;
        sun2 = null;
        sun_shining_bright = null;
        sun3 = null;
        moon = null;
        rainMax = null;
        rainMid = null;
        rainMin = null;
        snowMax = null;
        snowMin = null;
        snowMid = null;
        snowInBackground = null;
        fog = null;
        lighting = null;
        cloudsSlow = null;
        batman = null;

        // Zeroed offsets are only a base. The add methods then give some layers their own starting
        // offsets.
        clouds_front_x = 0;
        clouds_back_x = 0;
        clouds_gray_front_x = 0;
        clouds_gray_front_x2 = 0;
        clouds_gray_back_x = 0;
        clouds_gray_back_x2 = 0;
        fog_x = 0;
        rain_min_y = 0;
        rain_mid_y = 0;
        rain_max_y = 0;
        snow_min_y = 0;
        snow_mid_y = 0;
        snow_max_y = 0;
        snow_inbackground_y = 0;
        angle = 0;
        scale_bright = 0;
        flashAlpha = 0;
        lightingAlpha = 0;
        lightingDelta = 0;
        batman_x = 0;
        batman_y = 0;
        batman_frame = 0;
        batmanTime = 0;
        randomBatmanTime = 0;
        batmanTimeDuration = 0;
        clouds_slow_x = 0;
        isVibrating = false;
        fireworks_scale_factor = null;
        fireworks_x = null;
        fireworks_y = null;
        fireworks_trigger = null;
        fireworks_frame = null;
        fireworksTime = null;
        fireworksRandomTime = null;
        fireworksDurationTime = null;
        fireworks = null;
    }

    /**
     * Each constructor stores the context before init, because init reads that field to get the
     * vibrator service.
     */
    public WeatherWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        pixels1dp = MeteoApp.dipToPixels(getContext(), 1);
        init();
    }

    public WeatherWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        pixels1dp = MeteoApp.dipToPixels(getContext(), 1);
        init();
    }

    public WeatherWindow(Context context) {
        super(context);
        this.context = context;
        pixels1dp = MeteoApp.dipToPixels(getContext(), 1);
        init();
    }

    /**
     * Rebuilds the scene only when the condition, the day/night flag or the temperature changes.
     * Otherwise the running animation keeps its positions and timers.
     */
    public void setWeather(int condition, int dayOrNight, int temperature) {

        if (currentSign == condition && currentDayOrNight == dayOrNight && currentTemperature == temperature) {
            return;
        } else {
            // currentDayOrNight must be assigned before newYear is called, because the New Year's
            // Eve test reads it.
            removeAllAnims();
            currentSign = condition;
            currentTemperature = temperature;
            currentDayOrNight = dayOrNight;

            if (currentDayOrNight == DAY) {
                addDayBackground();
            } else {
                addNightBackground();
            }

            // Fireworks are added regardless of the condition code, so they also show over an
            // empty scene.
            if (newYear()) {
                addFireworks();
            }
            // Reset on each rebuild so a value from the previous scene cannot leak in. The small
            // sun draws sun1 at full opacity through this paint, and only addSunOrMoon dims it.
            cloudsBlackDouble = false;
            sun1Paint = new Paint();
            sun1Paint.setAlpha(255);

            // Codes 1 to 42 each pick a layer set. Any other code leaves only the background and
            // any fireworks. Only code 1 loads the large sun or moon, and only code 1 at night
            // adds the bat.
            switch (currentSign) {
                case 1:
                    addSunOrMoon(dayOrNight, temperature);
                    if (currentDayOrNight == NIGHT) {
                        addBatman();
                    }
                    break;
                case 2:
                    addSunOrMoonSmall(currentDayOrNight);
                    addCloudsLight();
                    break;
                case 3:
                    addClouds();
                    addCloudsBack();
                    addSunOrMoonSmall(currentDayOrNight);
                    break;
                case 4:
                    addClouds();
                    addCloudsLight();
                    addSunOrMoonSmall(currentDayOrNight);
                    break;
                case 5:
                    addCloudsLight();
                    break;
                case 6:
                    addClouds();
                    addCloudsBack();
                    // Replaces the day or night color set above, so bad-weather scenes have one
                    // background for both. The day/night flag still decides whether back clouds
                    // pass in front of the moon.
                    addBadWeatherBackground();
                    break;
                case 7:
                    addCloudsGray();
                    addCloudsGrayBack();
                    addBadWeatherBackground();
                    break;
                case 8:
                    addSunOrMoonSmall(currentDayOrNight);
                    addFog();
                    break;
                case 9:
                    addSunOrMoonSmall(currentDayOrNight);
                    addCloudsLight();
                    addFog();
                    break;
                case 10:
                    addFog();
                    break;
                case 11:
                    addCloudsBack();
                    addClouds();
                    addFog();
                    addBadWeatherBackground();
                    break;
                case 12:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMin();
                    break;
                case 13:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMid();
                    break;
                case 14:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMax();
                    break;
                case 15:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addLighting();
                    break;
                case 16:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMin();
                    addLighting();
                    break;
                case 17:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMid();
                    addLighting();
                    break;
                case 18:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMax();
                    addLighting();
                    break;
                case 19:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMin();
                    addSnowMin();
                    break;
                case 20:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMin();
                    addSnowMin();
                    addSnowMax();
                    break;
                case 21:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMax();
                    addSnowMax();
                    addSnowMax2();
                    break;
                case 22:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addSnowMin();
                    break;
                case 23:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addSnowMin();
                    addSnowMax2();
                    break;
                case 24:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addSnowMax();
                    addSnowMax2();
                    break;
                case 25:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addSnowMin();
                    addLighting();
                    break;
                case 26:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addRainMin();
                    addBadWeatherBackground();
                    break;
                case 27:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addRainMid();
                    addBadWeatherBackground();
                    break;
                case 28:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addRainMax();
                    addBadWeatherBackground();
                    break;
                case 29:
                    addClouds();
                    addCloudsBack();
                    addLighting();
                    addBadWeatherBackground();
                    break;
                case 30:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addRainMin();
                    addLighting();
                    addBadWeatherBackground();
                    break;
                case 31:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addRainMid();
                    addLighting();
                    addBadWeatherBackground();
                    break;
                case 32:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addRainMax();
                    addLighting();
                    addBadWeatherBackground();
                    break;
                case 33:
                    addClouds();
                    addCloudsBack();
                    addRainMin();
                    addSnowMin();
                    addBadWeatherBackground();
                    break;
                case 34:
                    addClouds();
                    addCloudsBack();
                    addRainMid();
                    addSnowMin();
                    addSnowMax2();
                    addBadWeatherBackground();
                    break;
                case 35:
                    addClouds();
                    addCloudsBack();
                    addRainMax();
                    addSnowMax();
                    addSnowMax2();
                    addBadWeatherBackground();
                    break;
                case 36:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addSnowMin();
                    addBadWeatherBackground();
                    break;
                case 37:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addSnowMin();
                    addSnowMax2();
                    addBadWeatherBackground();
                    break;
                case 38:
                    addCloudsGray();
                    addCloudsGrayBack();
                    cloudsBlackDouble = true;
                    addSnowMax();
                    addSnowMax2();
                    addBadWeatherBackground();
                    break;
                case 39:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addRainMin();
                    addFog();
                    break;
                case 40:
                    addCloudsBack();
                    addClouds();
                    addSunOrMoonSmall(currentDayOrNight);
                    addSnowMin();
                    addFog();
                    break;
                case 41:
                    addCloudsBack();
                    addClouds();
                    addSnowMin();
                    addFog();
                    addBadWeatherBackground();
                    break;
                case 42:
                    addCloudsBack();
                    addClouds();
                    addRainMin();
                    addFog();
                    addBadWeatherBackground();
                    break;
            }

            // Runs after the switch because it needs the gray back bitmap that the same case has
            // just loaded.
            if (cloudsBlackDouble) {
                addCloudsGrayBackScaled();
            }
        }
    }

    /**
     * True from noon on 31 December, but only for a night scene, and for all of 1 January whatever
     * the flag. For example, 31 December at 18:00 gives true with NIGHT and false with DAY, and 1
     * January at 09:00 gives true. The time comes from DateTime.now() in the default time zone.
     */
    private boolean newYear() {
        DateTime now = DateTime.now();
        int month = now.monthOfYear().get();
        int day = now.dayOfMonth().get();
        int hour = now.hourOfDay().get();
        if ((month == 12 && day == 31 && hour >= 12 && currentDayOrNight == NIGHT)
                || (month == 1 && day == 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the reusable matrix and rectangle and starts with no start-up delay. It shows the
     * day color until the first setWeather call.
     */
    private void init() {
        rotator = new Matrix();
        fireworksDest = new Rect();
        onScreen = false;
        delayTimer = 0;
        // Skips the vibrator when the view is rendered in the layout editor. In that case
        // vibration stays null.
        if (!isInEditMode()) {
            vibration = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        addDayBackground();
    }

    private void addDayBackground() {
        setBackgroundColor(Color.parseColor("#007baa"));
    }

    private void addNightBackground() {
        setBackgroundColor(Color.parseColor("#103649"));
    }

    private void addBadWeatherBackground() {
        setBackgroundColor(Color.parseColor("#4F616C"));
    }

    /**
     * Starts the fog at a random offset between 0 and its width minus one, so the visible part of
     * the strip differs from scene to scene.
     */
    private void addFog() {
        fog = BitmapLoader.getInstance().getBitmap(R.drawable.magla);
        Random rand = new Random();
        fog_x = rand.nextInt(fog.getWidth());
    }

    /**
     * By day it stacks three full-size sun layers that onDraw centers. At 35 degrees or more it
     * adds the pulsing halo and dims sun1 to alpha 178, about 70%, so the halo shows through. At
     * night it loads the moon phase instead.
     */
    private void addSunOrMoon(int dayOrNight, int temperature) {
        if (dayOrNight == DAY) {
            sun1 = BitmapLoader.getInstance().getBitmap(R.drawable.sun_1);
            sun1Paint = new Paint();
            if (temperature >= 35) {
                sun_shining_bright = BitmapLoader.getInstance().getBitmap(R.drawable.zarko_sunce);
                brightPaint = new Paint();
                sun1Paint.setAlpha(178);
            } else {
                sun1Paint.setAlpha(255);
            }
            sun2 = BitmapLoader.getInstance().getBitmap(R.drawable.sun_2);
            sun3 = BitmapLoader.getInstance().getBitmap(R.drawable.sun_3);
        } else {
            setMoonPhase();
        }
    }

    private void setMoonPhase() {
        Realm realm = Realm.getDefaultInstance();
        // Icons 1 to 8 map to the matching phase drawable. Any other value falls through to the
        // default and shows phase 1.
        switch (MoonKt.getMoonPhaseIcon(realm, System.currentTimeMillis())) {
            case 1:
            default:
                moon = BitmapLoader.getInstance()
                                   .getBitmap(R.drawable.moon_phase_1);
                break;
            case 2:
                moon = BitmapLoader.getInstance()
                                   .getBitmap(R.drawable.moon_phase_2);
                break;
            case 3:
                moon = BitmapLoader.getInstance()
                                   .getBitmap(R.drawable.moon_phase_3);
                break;
            case 4:
                moon = BitmapLoader.getInstance()
                                   .getBitmap(R.drawable.moon_phase_4);
                break;
            case 5:
                moon = BitmapLoader.getInstance()
                                   .getBitmap(R.drawable.moon_phase_5);
                break;
            case 6:
                moon = BitmapLoader.getInstance()
                                   .getBitmap(R.drawable.moon_phase_6);
                break;
            case 7:
                moon = BitmapLoader.getInstance()
                                   .getBitmap(R.drawable.moon_phase_7);
                break;
            case 8:
                moon = BitmapLoader.getInstance()
                                   .getBitmap(R.drawable.moon_phase_8);
                break;
        }
        // The Realm instance is opened and closed within this call, so no instance outlives the
        // lookup.
        realm.close();
    }

    /**
     * Four flight frames, indexed by batman_frame, which update cycles from 0 to 3.
     */
    private void addBatman() {
        batman = new Bitmap[]
                {
                        BitmapLoader.getInstance()
                                    .getBitmap(R.drawable.sismis1),
                        BitmapLoader.getInstance()
                                    .getBitmap(R.drawable.sismis2),
                        BitmapLoader.getInstance()
                                    .getBitmap(R.drawable.sismis3),
                        BitmapLoader.getInstance()
                                    .getBitmap(R.drawable.sismis4)
                };
    }

    /**
     * Frames 0 to 10 make one burst. The per-slot arrays are created fresh, so every slot starts
     * with zero timers, which update reads as not yet scheduled.
     */
    private void addFireworks() {
        fireworks = new Bitmap[]{
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks1),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks2),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks3),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks4),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks5),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks6),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks7),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks8),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks9),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks10),
                BitmapLoader.getInstance().getBitmap(R.drawable.fireworks11),
        };
        fireworks_scale_factor = new float[4];
        fireworks_x = new float[4];
        fireworks_y = new float[4];
        fireworks_trigger = new boolean[4];
        fireworks_frame = new int[4];
        fireworksTime = new float[4];
        fireworksRandomTime = new float[4];
        fireworksDurationTime = new float[4];
    }

    /**
     * Small sun layers take the same centered positions as the large ones in onDraw. Only sun2
     * rotates.
     */
    private void addSunOrMoonSmall(int dayOrNight) {
        if (dayOrNight == DAY) {
            sun1 = BitmapLoader.getInstance().getBitmap(R.drawable.sun_small_1);
            sun2 = BitmapLoader.getInstance().getBitmap(R.drawable.sun_small_2);
            sun3 = BitmapLoader.getInstance().getBitmap(R.drawable.sun_small_3);
        } else {
            setMoonPhase();
        }
    }

    private void addSnowMin() {
        snowMin = BitmapLoader.getInstance().getBitmap(R.drawable.snowmin);
    }

    /**
     * Loads the same drawable as addSnowMin.
     */
    private void addSnowMid() {
        snowMid = BitmapLoader.getInstance().getBitmap(R.drawable.snowmin);
    }

    private void addSnowMax() {
        snowMax = BitmapLoader.getInstance().getBitmap(R.drawable.snowmax);
    }

    /**
     * Background snow layer. It also creates a paint with alpha 60.
     */
    private void addSnowMax2() {
        snowInBackground = BitmapLoader.getInstance().getBitmap(R.drawable.snowmax_2);
        paint = new Paint();
        paint.setAlpha(60);
    }

    private void addCloudsGray() {
        cloudsGrayFront = BitmapLoader.getInstance().getBitmap(R.drawable.clouds_gray);
        // Starts the second gray front pass half a width ahead. The two passes move at different
        // speeds, and this keeps them from lining up at the start.
        clouds_gray_front_x2 = cloudsGrayFront.getWidth() / 2;
    }

    private void addCloudsGrayBack() {
        cloudsGrayBack = BitmapLoader.getInstance().getBitmap(R.drawable.clouds_gray_back);
        // Starts a third of a width in, so the back strip is offset from the other layers.
        clouds_gray_back_x = cloudsGrayBack.getWidth() / 3;
    }

    /**
     * Builds a smaller copy of the gray back clouds for a farther layer. For example, a 900×300
     * bitmap becomes 594×198 and starts at offset 198. It returns early when no gray back layer is
     * loaded.
     */
    private void addCloudsGrayBackScaled() {
        if (cloudsGrayBack == null) {
            return;
        }
        float scale = 0.66f;
        // The cast truncates the scaled size, and filtering is off. Each call creates a new bitmap
        // rather than loading one through BitmapLoader.
        cloudsGrayBackScaled = Bitmap.createScaledBitmap(cloudsGrayBack,
                                                         (int) (cloudsGrayBack.getWidth() * scale),
                                                         (int) (cloudsGrayBack.getHeight() * scale), false);
        clouds_gray_back_x2 = cloudsGrayBackScaled.getWidth() / 3;
    }

    private void addCloudsLight() {
        cloudsSlow = BitmapLoader.getInstance().getBitmap(R.drawable.oblaci_lagano);
    }

    private void addClouds() {
        cloudsFront = BitmapLoader.getInstance().getBitmap(R.drawable.oblaci_1);
    }

    private void addCloudsBack() {
        cloudsBack = BitmapLoader.getInstance().getBitmap(R.drawable.clouds_white_back);
        // Starts a third of a width in, like the gray back layer.
        clouds_back_x = cloudsBack.getWidth() / 3;
    }

    /**
     * Heavy rain also loads the medium layer, so two rain strips fall at once.
     */
    private void addRainMax() {
        rainMax = BitmapLoader.getInstance().getBitmap(R.drawable.kisamax);
        rainMid = BitmapLoader.getInstance().getBitmap(R.drawable.kisamid);
    }

    private void addRainMid() {
        rainMid = BitmapLoader.getInstance().getBitmap(R.drawable.kisamid);
    }

    private void addRainMin() {
        rainMin = BitmapLoader.getInstance().getBitmap(R.drawable.kisamin);
    }

    /**
     * The white paint serves both the full-screen flash and the bolt bitmap. onDraw sets its alpha
     * on every frame.
     */
    private void addLighting() {
        p = new Paint();
        p.setColor(Color.parseColor("#ffffff"));
        lighting = BitmapLoader.getInstance().getBitmap(R.drawable.lightning);
    }

    public void update() {
        currentTime = System.currentTimeMillis();
        // Elapsed milliseconds since the previous call. After the clamp below, no single call
        // moves anything more than 50 ms' worth, even after a long pause.
        int diff = (int) (currentTime - lastUpdateTime);
        if (diff > 50) {
            diff = 50; // najveci korak vremena po pozivu
        }
        // While the start-up delay lasts, time is consumed but nothing moves. For example, 150 ms
        // at 40 ms steps goes 110, 70, 30, -10, so motion resumes on the fifth call.
        if (delayTimer > 0) {
            delayTimer -= diff;
            diff = 0; // u ovom pozivu ne mici nista
        }
        thingsMoved = diff > 0;
        lastUpdateTime = currentTime;
        // Clouds and fog move left. pixels1dp × diff is integer arithmetic and is then divided as
        // a float, so fractional pixel steps build up in the offset.
        if (cloudsGrayFront != null) {
            clouds_gray_front_x -= pixels1dp * diff / CLOUND_GRAY_SPEED;
        }
        if (cloudsGrayFront != null) {
            clouds_gray_front_x2 -= pixels1dp * diff / CLOUND_GRAY2_SPEED;
        }
        if (cloudsGrayBack != null) {
            clouds_gray_back_x -= pixels1dp * diff / CLOUND_BACK_SPEED;
        }
        if (cloudsGrayBackScaled != null) {
            clouds_gray_back_x2 -= pixels1dp * diff / CLOUND_BACK2_SPEED;
        }
        // The front offset also advances when only the light clouds are loaded.
        if (cloudsFront != null || cloudsSlow != null) {
            clouds_front_x -= pixels1dp * diff / CLOUND_FRONT_SPEED;
        }
        if (cloudsSlow != null) {
            clouds_slow_x -= pixels1dp * diff / CLOUND_SLOW_SPEED;
        }
        if (cloudsBack != null) {
            clouds_back_x -= pixels1dp * diff / CLOUND_BACK_SPEED;
        }
        if (fog != null) {
            fog_x -= pixels1dp * diff / FOG_SPEED;
        }
        // Rain and snow strips move down, each at its own rate.
        if (rainMin != null) {
            rain_min_y += pixels1dp * diff / RAIN_MIN_SPEED;
        }
        if (rainMid != null) {
            rain_mid_y += pixels1dp * diff / RAIN_MID_SPEED;
        }
        if (rainMax != null) {
            rain_max_y += pixels1dp * diff / RAIN_MAX_SPEED;
        }
        if (snowMin != null) {
            snow_min_y += pixels1dp * diff / SNOW_MIN_SPEED;
        }
        if (snowMid != null) {
            snow_mid_y += pixels1dp * diff / SNOW_MID_SPEED;
        }
        if (snowMax != null) {
            snow_max_y += pixels1dp * diff / SNOW_MAX_SPEED;
        }
        if (snowInBackground != null) {
            snow_inbackground_y += pixels1dp * diff / SNOW_BACKGROUND_SPEED;
        }
        // All three lightning timers run on every update while a lightning layer is loaded.
        if (lighting != null) {
            lightingAlpha += diff / 1000f;
            flashAlpha += diff / 1000f;
            lightingDelta += diff / 1000f;
            if (lighting != null) {
                if (lightingRandomSec == 0) {
                    randomLighting();
                }
            }
            if (lighting != null && lightingRandomSec != 0) {
                // A strike starts only after the wait has passed and the previous flash and bolt
                // have both ended. It restarts all three timers and clears isVibrating, which
                // allows one vibration for this strike.
                if (lightingDelta > lightingRandomSec && !lightingIsVisible && !flashIsVisible) {
                    isVibrating = false;
                    lightingIsVisible = true;
                    flashIsVisible = true;
                    lightingAlpha = 0;
                    flashAlpha = 0;
                    lightingDelta = 0;
                }
            }
        }

        // Each of the four slots cycles on its own: it waits a random delay, rises from the bottom
        // edge to the top, then plays the burst frames.
        if (fireworks != null) {
            for (int i = 0; i < fireworksRandomTime.length; i++) {
                // A zero delay marks the slot as unscheduled. It gets a new x, scale and delay,
                // and its rocket is placed at the bottom edge.
                if (fireworksRandomTime[i] == 0) {
                    fireworksRandomTime[i] = randomFireworkGenerator(i);
                    fireworks_y[i] = getHeight();
                }

                fireworksDurationTime[i] += diff / 1000f;

                if (fireworksDurationTime[i] > fireworksRandomTime[i]) {

                    fireworksTime[i] += diff / 1000f;
                    // Once the slot is bursting, the frame advances every 0.07 s, about 14 frames
                    // per second. onDraw resets the slot after the last frame.
                    if (fireworksTime[i] > 0.07 && fireworks_trigger[i]) {
                        fireworks_frame[i]++;
                        fireworksTime[i] = 0;
                    } else if (fireworksTime[i] > 0.07 && !fireworks_trigger[i]) {
                        fireworks_y[i] -= pixels1dp * diff / 3;
                        if (fireworks_y[i] < 0) {
                            fireworks_y[i] = 0;
                            fireworks_trigger[i] = true;
                        }
                    }
                }
            }
        }

        if (batman != null) {

            // A zero wait means the bat is unscheduled. randomBatman picks a new wait and
            // recenters it vertically.
            if (randomBatmanTime == 0) {
                randomBatman();
            }

            batmanTimeDuration += diff / 1000f;

            if (batmanTimeDuration > randomBatmanTime) {

                // The bat drifts right at a float rate. The vertical step uses integer division,
                // and since y is reduced by the step, a direction of 1 moves it up. When
                // batmanIsDead is set, the bat only falls.
                if (!batmanIsDead) {
                    batman_x += pixels1dp * diff / 5f;
                    batman_y -= batmanDirection * pixels1dp * diff / 4;
                } else {
                    batman_y += pixels1dp * diff / 4;
                }

                // On each update there is a 2-in-15 chance to pick a new direction of -1, 0 or 1.
                int directionRandom = randomGen.nextInt(15);
                if (directionRandom < 2) {
                    batmanDirection = randomGen.nextInt(3) - 1;
                }

                batmanTime += diff / 1000f;

                // The frame advances every 0.03 s and wraps from 3 to 0. A falling bat keeps its
                // last frame.
                if (batmanTime > 0.03 && !batmanIsDead) {
                    batman_frame++;
                    if (batman_frame == 4) {
                        batman_frame = 0;
                    }
                    batmanTime = 0;
                }
            }
        }

        // When a horizontal offset passes 0 it jumps to the bitmap width. The left copy then sits
        // at 0, exactly where the right copy was, so the wrap is seamless.
        if (cloudsFront != null && clouds_front_x < 0) {
            clouds_front_x = cloudsFront.getWidth();
        }
        if (cloudsSlow != null && clouds_slow_x < 0) {
            clouds_slow_x = cloudsSlow.getWidth();
        }
        if (cloudsGrayFront != null && clouds_gray_front_x < 0) {
            clouds_gray_front_x = cloudsGrayFront.getWidth();
        }
        if (cloudsGrayFront != null && clouds_gray_front_x2 < 0) {
            clouds_gray_front_x2 = cloudsGrayFront.getWidth();
        }
        if (cloudsGrayBack != null && clouds_gray_back_x < 0) {
            clouds_gray_back_x = cloudsGrayBack.getWidth();
        }
        if (cloudsGrayBackScaled != null && clouds_gray_back_x2 < 0) {
            clouds_gray_back_x2 = cloudsGrayBackScaled.getWidth();
        }
        if (cloudsBack != null && clouds_back_x < 0) {
            clouds_back_x = cloudsBack.getWidth();
        }
        if (fog != null && fog_x < 0) {
            fog_x = fog.getWidth();
        }
        // Vertical strips wrap the same way. At y equal to the height the copies sit at 0 and the
        // height, and at y = 0 they sit at minus the height and 0, so the screen shows the same
        // picture.
        if (rainMin != null && rain_min_y > rainMin.getHeight()) {
            rain_min_y = 0;
        }
        if (rainMid != null && rain_mid_y > rainMid.getHeight()) {
            rain_mid_y = 0;
        }
        if (rainMax != null && rain_max_y > rainMax.getHeight()) {
            rain_max_y = 0;
        }
        if (snowMax != null && snow_max_y > snowMax.getHeight()) {
            snow_max_y = 0;
        }
        if (snowInBackground != null && snow_inbackground_y > snowInBackground.getHeight()) {
            snow_inbackground_y = 0;
        }
        if (snowMin != null && snow_min_y > snowMin.getHeight()) {
            snow_min_y = 0;
        }
        if (snowMid != null && snow_mid_y > snowMid.getHeight()) {
            snow_mid_y = 0;
        }
        // The bolt ends 0.6 s after the strike began. Clearing lightingRandomSec makes the next
        // update pick a new wait, which is then measured against lightingDelta, still counting
        // from the start of this strike.
        if (lighting != null && lightingAlpha > 0.6f) {
            lightingAlpha = 0;
            lightingRandomSec = 0;
            lightingIsVisible = false;
        }
        // Once the bat leaves the right edge it is reset and unscheduled, so the next flight waits
        // a new 10 to 15 s.
        if (batman_x > getWidth()) {
            batman_x = 0;
            batmanTime = 0;
            batman_frame = 0;
            randomBatmanTime = 0;
            batmanTimeDuration = 0;
            batman_y = getHeight() / 2;
        }
        // A bat that has fallen below the bottom edge is reset the same way and comes back alive.
        if (batman_y > getHeight() && batmanIsDead) {
            batman_x = 0;
            batmanTime = 0;
            batman_frame = 0;
            randomBatmanTime = 0;
            batmanTimeDuration = 0;
            batman_y = getHeight() / 2;
            batmanIsDead = false;
        }
        // The full-screen flash ends 0.4 s after the strike began, before the bolt fades out.
        if (lighting != null && flashAlpha > 0.4f) {
            flashAlpha = 0;
            flashIsVisible = false;
        }

        // At 60 ms per degree, a 50 ms step turns the sun 0.83° and a full turn takes 21.6 s. The
        // angle resets to 0 instead of passing 360.
        if (angle + diff / 60f < 360) {
            angle += diff / 60f;
        } else {
            angle = 0;
        }

        // The phase grows without limit. Only its cosine is used, which repeats every 2π.
        scale_bright += diff / BRIGHT_SCALE_SPEED;
    }

    /**
     * Picks a wait of 3 to 8 whole seconds and the side of the screen for the bolt.
     */
    private void randomLighting() {
        Random random = new Random();
        lightingRandomSec = random.nextInt(6) + 3;
        lightingLeftOrRight = random.nextBoolean();
    }

    /**
     * Picks a wait of 10 to 15 whole seconds and centers the first frame vertically. The direction
     * starts at 0, so each flight begins level.
     */
    private void randomBatman() {
        Random random = new Random();
        randomBatmanTime = random.nextInt(6) + 10;
        batman_y = getHeight() / 2;
        if (batman != null && batman.length > 0 && batman[0] != null) {
            batman_y = batman_y - batman[0].getHeight() / 2;
        }
        batmanDirection = 0;
    }

    /**
     * Requires the view to be wider than the first burst frame, because the bound passed to
     * nextInt must be positive. The scale falls between 0.6 and 1.2 and the delay between 0 and 3
     * s. A delay of exactly 0 leaves the slot unscheduled, so it is drawn again on the next
     * update. The value 3 is only returned for an id outside 0 to 3.
     */
    private float randomFireworkGenerator(int id) {
        Random random = new Random();
        fireworks_x[id] = random.nextInt(getWidth() - fireworks[0].getWidth());
        fireworks_scale_factor[id] = 0.6f + random.nextFloat() * 0.6f;
        switch (id) {
            case 0:
                fireworksRandomTime[0] = random.nextFloat() * 3f;
                return fireworksRandomTime[0];
            case 1:
                fireworksRandomTime[1] = random.nextFloat() * 3f;
                return fireworksRandomTime[1];
            case 2:
                fireworksRandomTime[2] = random.nextFloat() * 3f;
                return fireworksRandomTime[2];
            case 3:
                fireworksRandomTime[3] = random.nextFloat() * 3f;
                return fireworksRandomTime[3];
        }
        return 3;
    }

    /**
     * Reused for the halo transform and reset before each use.
     */
    Matrix bright_scale = new Matrix();

    /**
     * Paints the layers back to front. Back clouds come behind the sun by day and in front of the
     * moon by night. Front clouds come next, then precipitation, fog, the bat, lightning and
     * fireworks.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (cloudsBack != null &&
                !cloudsBack.isRecycled() &&
                currentDayOrNight == DAY) {
            canvas.drawBitmap(cloudsBack, clouds_back_x, getHeight() / 2 - cloudsBack.getHeight() * 2 / 3, null);
            canvas.drawBitmap(cloudsBack, clouds_back_x - cloudsBack.getWidth(), getHeight() / 2 - cloudsBack.getHeight() * 2 / 3, null);
        }

        if (cloudsGrayBackScaled != null &&
                !cloudsGrayBackScaled.isRecycled() &&
                currentDayOrNight == DAY) {
            int width = cloudsGrayBackScaled.getWidth();
            // The height is multiplied by 2 and divided by 2, so the bottom edge sits at the
            // view's center and is then lifted 50 dp.
            int y = getHeight() / 2 - cloudsGrayBackScaled.getHeight() * 2 / 2;
            y -= pixels1dp * 50;
            // A third copy to the right is drawn because the scaled strip is narrower and two
            // copies might not cover the view.
            canvas.drawBitmap(cloudsGrayBackScaled, clouds_gray_back_x2, y, null);
            canvas.drawBitmap(cloudsGrayBackScaled, clouds_gray_back_x2 - width, y, null);
            canvas.drawBitmap(cloudsGrayBackScaled, clouds_gray_back_x2 + width, y, null);
        }

        if (cloudsGrayBack != null &&
                !cloudsGrayBack.isRecycled() &&
                currentDayOrNight == DAY) {
            int y = getHeight() / 2 - cloudsGrayBack.getHeight() * 2 / 2;
            canvas.drawBitmap(cloudsGrayBack, clouds_gray_back_x, y, null);
            canvas.drawBitmap(cloudsGrayBack, clouds_gray_back_x - cloudsGrayBack.getWidth(), y, null);
        }

        // Pulses the halo around the view center. When the cosine is 1, the scale is 2.0 and the
        // alpha 0.8 × 255 = 204. When it is -1, the scale is 1.5 and the alpha 255, so the halo is
        // faintest when largest.
        if (sun_shining_bright != null &&
                !sun_shining_bright.isRecycled()) {
            bright_scale.reset();
            float width = sun_shining_bright.getWidth();
            float height = sun_shining_bright.getHeight();
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;
            float scale_factor = (float) Math.cos(scale_bright);
            float alpha_scale_factor = 0.90f - 0.1f * scale_factor;
            brightPaint.setAlpha((int) (255 * alpha_scale_factor));
            float matrix_factor_scale = 1.75f + 0.25f * scale_factor;
            bright_scale.postScale(matrix_factor_scale, matrix_factor_scale);
            bright_scale.postTranslate(centerX - (matrix_factor_scale * width / 2f),
                    centerY - (matrix_factor_scale * height / 2f));
            canvas.drawBitmap(sun_shining_bright, bright_scale, brightPaint);
        }

        // sun3 is the static base, centered.
        if (sun3 != null && !sun3.isRecycled()) {
            canvas.drawBitmap(sun3, getWidth() / 2 - sun3.getWidth() / 2, getHeight() / 2 - sun3.getHeight() / 2, null);
        }

        // sun2 is rotated about its own center first, then moved to the view center. Reversing
        // these two steps would swing it around the view's origin instead.
        if (sun2 != null && !sun2.isRecycled()) {
            rotator.reset();
            rotator.postRotate(angle, sun2.getWidth() / 2, sun2.getHeight() / 2);
            rotator.postTranslate(getWidth() / 2 - sun2.getWidth() / 2, (getHeight() / 2) - (sun2.getHeight() / 2));
            canvas.drawBitmap(sun2, rotator, null);
        }

        // sun1 is drawn on top through sun1Paint, which is dimmed when the halo is shown.
        if (sun1 != null && !sun1.isRecycled()) {
            canvas.drawBitmap(sun1, getWidth() / 2 - sun1.getWidth() / 2,
                    getHeight() / 2 - sun1.getHeight() / 2, sun1Paint);
        }

        if (moon != null && !moon.isRecycled()) {
            canvas.drawBitmap(moon, getWidth() / 2 - moon.getWidth() / 2, getHeight() / 2 - moon.getHeight() / 2, null);
        }

        // The same back-cloud passes as above, drawn here only at night so the clouds cover the
        // moon.
        if (cloudsBack != null && !cloudsBack.isRecycled() && currentDayOrNight == NIGHT) {
            canvas.drawBitmap(cloudsBack, clouds_back_x, getHeight() / 2 - cloudsBack.getHeight() * 2 / 3, null);
            canvas.drawBitmap(cloudsBack, clouds_back_x - cloudsBack.getWidth(), getHeight() / 2 - cloudsBack.getHeight() * 2 / 3, null);
        }

        if (cloudsGrayBackScaled != null && !cloudsGrayBackScaled.isRecycled() && currentDayOrNight == NIGHT) {
            int width = cloudsGrayBackScaled.getWidth();
            int y = getHeight() / 2 - cloudsGrayBackScaled.getHeight() * 2 / 2;
            y -= pixels1dp * 50;
            canvas.drawBitmap(cloudsGrayBackScaled, clouds_gray_back_x2, y, null);
            canvas.drawBitmap(cloudsGrayBackScaled, clouds_gray_back_x2 - width, y, null);
            canvas.drawBitmap(cloudsGrayBackScaled, clouds_gray_back_x2 + width, y, null);
        }

        if (cloudsGrayBack != null && !cloudsGrayBack.isRecycled() && currentDayOrNight == NIGHT) {
            int y = getHeight() / 2 - cloudsGrayBack.getHeight() * 2 / 2;
            canvas.drawBitmap(cloudsGrayBack, clouds_gray_back_x, y, null);
            canvas.drawBitmap(cloudsGrayBack, clouds_gray_back_x - cloudsGrayBack.getWidth(), y, null);
        }

        // Front clouds sit 30 dp above the bottom edge. The dp conversion runs on each frame.
        if (cloudsFront != null && !cloudsFront.isRecycled()) {
            canvas.drawBitmap(cloudsFront, clouds_front_x,
                    getHeight() - cloudsFront.getHeight() - MeteoApp.dipToPixels(context, 30)
                    , null);
            canvas.drawBitmap(cloudsFront, clouds_front_x - cloudsFront.getWidth(),
                    getHeight() - cloudsFront.getHeight() - MeteoApp.dipToPixels(context, 30)
                    , null);
        }

        if (cloudsSlow != null && !cloudsSlow.isRecycled()) {
            canvas.drawBitmap(cloudsSlow, clouds_slow_x,
                    getHeight() / 2 - cloudsSlow.getHeight() / 2
                    , null);
            canvas.drawBitmap(cloudsSlow, clouds_slow_x - cloudsSlow.getWidth(),
                    getHeight() / 2 - cloudsSlow.getHeight() / 2
                    , null);
        }

        if (cloudsGrayFront != null && !cloudsGrayFront.isRecycled()) {
            canvas.drawBitmap(cloudsGrayFront, clouds_gray_front_x,
                    getHeight() - cloudsGrayFront.getHeight()
                    , null);
            canvas.drawBitmap(cloudsGrayFront, clouds_gray_front_x - cloudsGrayFront.getWidth(),
                    getHeight() - cloudsGrayFront.getHeight()
                    , null);
        }

        // The second gray pass is drawn 50 dp lower, so the view's bottom edge cuts part of it
        // off.
        if (cloudsGrayFront != null && !cloudsGrayFront.isRecycled() && cloudsBlackDouble) {
            canvas.drawBitmap(cloudsGrayFront, clouds_gray_front_x2,
                    getHeight() - cloudsGrayFront.getHeight() + pixels1dp * 50
                    , null);
            canvas.drawBitmap(cloudsGrayFront, clouds_gray_front_x2 - cloudsGrayFront.getWidth(),
                    getHeight() - cloudsGrayFront.getHeight() + pixels1dp * 50
                    , null);
        }

        // Precipitation is skipped on frames where time did not advance, such as during the
        // start-up delay.
        if (thingsMoved && rainMax != null && !rainMax.isRecycled()) {
            canvas.drawBitmap(rainMax, 0, rain_max_y - rainMax.getHeight(), null);
            canvas.drawBitmap(rainMax, 0, rain_max_y, null);
        }

        if (thingsMoved && rainMid != null && !rainMid.isRecycled()) {
            canvas.drawBitmap(rainMid, 0, rain_mid_y - rainMid.getHeight(), null);
            canvas.drawBitmap(rainMid, 0, rain_mid_y, null);
        }

        if (thingsMoved && rainMin != null && !rainMin.isRecycled()) {
            canvas.drawBitmap(rainMin, 0, rain_min_y - rainMin.getHeight(), null);
            canvas.drawBitmap(rainMin, 0, rain_min_y, null);
        }

        if (thingsMoved && snowMax != null && !snowMax.isRecycled()) {
            canvas.drawBitmap(snowMax, 0, snow_max_y - snowMax.getHeight(), null);
            canvas.drawBitmap(snowMax, 0, snow_max_y, null);
        }

        if (thingsMoved && snowInBackground != null && !snowInBackground.isRecycled()) {
            canvas.drawBitmap(snowInBackground, 0, snow_inbackground_y - snowInBackground.getHeight(), null);
            canvas.drawBitmap(snowInBackground, 0, snow_inbackground_y, null);
        }

        if (thingsMoved && snowMid != null && !snowMid.isRecycled()) {
            canvas.drawBitmap(snowMid, 0, snow_mid_y - snowMid.getHeight(), null);
            canvas.drawBitmap(snowMid, 0, snow_mid_y, null);
        }

        if (thingsMoved && snowMin != null && !snowMin.isRecycled()) {
            canvas.drawBitmap(snowMin, 0, snow_min_y - snowMin.getHeight(), null);
            canvas.drawBitmap(snowMin, 0, snow_min_y, null);
        }

        if (fog != null && !fog.isRecycled()) {
            // Fog extends 10 raw pixels, not dp, past the bottom edge.
            canvas.drawBitmap(fog, fog_x, getHeight() - fog.getHeight() + 10, null);
            canvas.drawBitmap(fog, fog_x - fog.getWidth(), getHeight() - fog.getHeight() + 10, null);
        }

        // The bat is drawn only after its random wait has passed.
        if (thingsMoved &&
                batman != null &&
                batmanTimeDuration > randomBatmanTime) {
            canvas.drawBitmap(batman[batman_frame], batman_x, batman_y, null);
        }

        if (thingsMoved &&
                lighting != null &&
                !lighting.isRecycled()) {
            // The flash alpha falls from 255 to 0 over 0.4 s, because 250 × 2.55 = 637.5 per
            // second, so 0.2 s gives 127. The bolt alpha below falls by 424.8 per second and
            // reaches about 0 at 0.6 s, matching the limits in update.
            int alpha = (int) (255 - (flashAlpha * 250 * 2.55f));
            p.setAlpha(alpha);
            if (flashIsVisible) {
                canvas.drawPaint(p);
            }
            alpha = (int) (255 - (lightingAlpha * 166.6f * 2.55f));
            p.setAlpha(alpha);
            if (lightingIsVisible) {
                // Because of operator precedence, a true flag places the bolt at half the view
                // width, and a false flag places it a quarter of its own width left of the edge.
                canvas.drawBitmap(lighting,
                        lightingLeftOrRight ? getWidth() / 2 : 0 - lighting.getWidth() / 4,
                        0, p);
            }
            // jedna vibracija po udaru munje
            if (lightingIsVisible &&
                    !isVibrating &&
                    !pauseVibration) {
                // One 50 ms vibration per strike. update clears isVibrating only when the next
                // strike starts.
                vibration.vibrate(50);
                isVibrating = true;
            }
        }

        // Each slot's size comes from fireworks[i] times its scale, while the frame shown comes
        // from fireworks_frame[i]. After the last frame, 10, the slot is cleared here so update
        // schedules it again.
        if (fireworks != null) {
            for (int i = 0; i < 4; i++) {
                if (thingsMoved &&
                        fireworks != null &&
                        fireworksDurationTime[i] > fireworksRandomTime[i]) {
                    int left, top, right, bottom;
                    left = (int) (fireworks_x[i]);
                    top = (int) (fireworks_y[i]);
                    right = (int) (left + fireworks[i].getWidth() * fireworks_scale_factor[i]);
                    bottom = (int) (top + fireworks[i].getHeight() * fireworks_scale_factor[i]);
                    fireworksDest.set(left, top, right, bottom);
                    canvas.drawBitmap(fireworks[fireworks_frame[i]], null, fireworksDest, null);
                    if (fireworks_frame[i] == 10) {
                        fireworksRandomTime[i] = 0;
                        fireworksDurationTime[i] = 0;
                        fireworks_frame[i] = 0;
                        fireworks_trigger[i] = false;
                    }
                }
            }
        }

        // Keeps the animation loop running: each drawn frame advances the state and requests
        // another draw. After setOnScreen(false), the loop stops at the next frame.
        if (onScreen) {
            update();
            invalidate();
        }
        super.onDraw(canvas);
    }

    /**
     * Repeated calls with the same value do nothing, so the start-up delay is not restarted.
     */
    public void setOnScreen(boolean isVisible) {
        if (isVisible == onScreen) {
            return;
        }
        onScreen = isVisible;
        if (onScreen) {
            // Becoming visible holds motion for 150 ms, which takes at least three updates because
            // each step is at most 50 ms.
            delayTimer = 150;
        }
        // Hides the time-driven layers until update has actually moved something, and the
        // invalidate restarts the draw loop.
        thingsMoved = false;
        invalidate();
    }

}
