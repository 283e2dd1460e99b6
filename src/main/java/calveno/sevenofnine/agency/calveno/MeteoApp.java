/*
 * Application start-up: onCreate publishes the singleton first. It then configures Realm before
 * anything opens a Realm, installs the default font through ViewPump, and hooks lifecycle
 * callbacks that track the foreground activity. Next it opens a short-lived Realm to decide
 * whether the initial city imports run, starts the remaining background tasks and schedules a
 * recurring widget job. The static helpers convert between dp and pixels with the display metrics
 * of the Context they are given.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.squareup.okhttp.OkHttpClient;

import calveno.sevenofnine.agency.calveno.helper.ClearOldAsyncTask;
import calveno.sevenofnine.agency.calveno.helper.InitialCitiesAsyncTask;
import calveno.sevenofnine.agency.calveno.interfaceAdapters.ActivityLifecycleCallbackAbstract;
import calveno.sevenofnine.agency.calveno.model.AddAditionalCitiesService;
import calveno.sevenofnine.agency.calveno.model.AddEuroCitiesService;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.model.MoonKt;
import calveno.sevenofnine.agency.calveno.widget.FcmDispatcherService;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application. It sets up Realm and the fonts, keeps the shared HTTP client, tracks the
 * current activity and starts the background work: the city lists, the moon phases, the clean-up
 * of old forecasts and the widget update job.
 */
public class MeteoApp extends Application {

    /**
     * Set in onCreate. Java calls getInstance(); Kotlin reads MeteoApp.instance.
     */
    public static MeteoApp instance;

    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * The last resumed activity, null once it is destroyed.
     */
    private Activity currentActivity;

    public static MeteoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other set-up, so code reached from onCreate (Preferences.getPrefs(), for
        // one) can already call getInstance().
        instance = this;

        Realm.init(this);
        // When a Realm model class changes, this schema version has to be raised together with a
        // matching step in RealmMigration.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(11)
                .migration(new calveno.sevenofnine.agency.calveno.model.RealmMigration())
                .build();
        // Must come before the Realm.getDefaultInstance() call below and before any activity opens
        // a Realm.
        Realm.setDefaultConfiguration(realmConfiguration);

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackAbstract() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The field is cleared only when the destroyed activity is the tracked one. An
                // older activity destroyed after a newer one resumed leaves the newer one in
                // place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });

        // The city lists are imported on the first start only; the European import checks for
        // itself whether it already ran.
        Realm realm = Realm.getDefaultInstance();
        // An empty City table marks a first start. Both city imports run only then.
        if (realm.where(City.class).count() == 0) {
            new InitialCitiesAsyncTask().execute();
            AddAditionalCitiesService.startIt(this);
        }
        // This instance serves only the count, so it is closed at once and not held for the life
        // of the process.
        realm.close();
        AddEuroCitiesService.startIt(this);
        MoonKt.initializeMoon();
        new ClearOldAsyncTask().execute();

        // Updates the widgets (FcmDispatcherService) every 30 to 60 minutes.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // The fixed tag with setReplaceCurrent(true) makes each start replace the scheduled job
        // instead of adding another. The window is 1800 to 3600 seconds. mustSchedule throws if
        // scheduling fails, which would abort onCreate.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(FcmDispatcherService.class)
                .setTag("widget-update")
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(30 * 60, 60 * 60))
                .setReplaceCurrent(true)
                .build());
    }

    public OkHttpClient httpClient() {
        // One client for the whole process, created with the application.
        return httpClient;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public static int dipToPixels(Context context, int dip) {
        // applyDimension multiplies by the display density; for example 16 dip at density 2.0
        // gives 32.0, which rounds to 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
    }

    public static float convertPixelsToDp(Context context, int px) {
        // Divides by densityDpi / 160. For example, 48 px at 320 dpi gives 48 / 2.0 = 24.0 dp.
        // Unlike dipToPixels, the result is not rounded.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * In pixels.
     */
    public static int getScreenHeight(Context context) {
        // The display metrics' height, which may leave out system bars depending on the device.
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
