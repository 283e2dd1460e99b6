/*
 * Shows the weather page for one city in MainActivity's pager. onCreate picks the city and opens a
 * Realm instance: the closest city, the list entry at the pager position, or the city named
 * "Zagreb" as a fallback. onCreateView inflates the layout, and init binds the views and calls
 * updateGui. updateGui first runs getRealmData, which queries measurements, city, region and text
 * forecasts, alerts and outlooks for the city; it then decides which rows and sections are shown.
 * Changes to the city object, changes to the windKmh preference and onResume all lead back into
 * updateGui. A Handler runs a looping, randomly timed seagull Lottie animation for coastal cities
 * in daytime.
 */
package calveno.sevenofnine.agency.calveno.fragment;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.activity.LegendActivity;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.customView.ForecastRow;
import calveno.sevenofnine.agency.calveno.customView.MeasurementRow;
import calveno.sevenofnine.agency.calveno.customView.WarningBox;
import calveno.sevenofnine.agency.calveno.customView.WeatherWindow;
import calveno.sevenofnine.agency.calveno.helper.TransExKt;
import calveno.sevenofnine.agency.calveno.model.AlertRealm;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.model.CityForecastRealm;
import calveno.sevenofnine.agency.calveno.model.Measurement;
import calveno.sevenofnine.agency.calveno.model.Moon;
import calveno.sevenofnine.agency.calveno.model.MoonKt;
import calveno.sevenofnine.agency.calveno.model.Outlook;
import calveno.sevenofnine.agency.calveno.model.RegionForecastRealm;
import calveno.sevenofnine.agency.calveno.model.SunriseSunset;
import calveno.sevenofnine.agency.calveno.model.TextForecastRealm;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The fragment is its own listener for scroll offsets, pull-to-refresh, Realm changes on
 * currentCity, clicks on the play and station-info icons, and preference changes. It registers
 * itself for these in init, onCreateView and onResume, and unregisters in onDestroyView and
 * onPause.
 */
public class WeatherFragment extends Fragment implements ObservableScrollViewCallbacks,
        SwipeRefreshLayout.OnRefreshListener, RealmChangeListener<RealmModel>, View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cast of the host activity, set in onCreate and cleared in onDestroy; init reads the city
     * count from it to build the page dots.
     */
    private MainActivity activity;

    /**
     * Opened in onCreate with getDefaultInstance and closed in onDestroy; every RealmResults field
     * below comes from it and can only be read while it is open.
     */
    private Realm realm;
    /**
     * The city this page shows; its mapped id filters every query in getRealmData, and its change
     * listener triggers updateGui.
     */
    private City currentCity;

    private ViewGroup rootView;
    private ObservableScrollView scrollView;

    private ImageView currentCityPin;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Pager index from the arguments. When showingClosest is set, the closest-city page takes
     * index 0, so the index into the city list is this value minus one.
     */
    private int fragmentPosition;
    /**
     * Weather sign chosen by updateGui, or -1 when neither the measurement nor today's forecast
     * supplies one; startSeagullAnimation reads it to decide whether to play.
     */
    private int mSign = -1;

    /**
     * showingClosest means the pager has a closest-city page in front of the list; isClosest means
     * this page is that page, which shows the location pin and reacts to localNameChanged.
     */
    private boolean showingClosest;
    private boolean isClosest;

    private TextView timeOfMeasure;
    private TextView dateOfMeasure;
    private MeasurementRow feel, wind, pressure, dPressure, humidity, seaTemp, lastRain12, lastRain24, snowHeight, uvForecast, bioForecast, sunset, sunrise, moonPhase;
    private TextView measurementStation, forecastCityTxt, forecastRegionTxt, outlookTitle, forecastCityTxtTomorrow;
    private LinearLayout forecastTomorrowLayout, forecastForRegionLayout, forecastTodayRow, alerts_container_today, alertsContainerTomorrow, outlookLayout;
    private ForecastRow forecastTomorrow, forecastRegionTomorrow, forecastRegionRow1, forecastRegionRow2, forecastRegionRow3, forecastRegionRowToday, outlookForecastRow1, outlookForecastRow2;
    private View forecastTodayDivider, forecastRegionDividerToday, forecastRegionDividerTomorrow, forecastRegionDivider2, forecastRegionDivider3, measurementStationDivider, black_overlay;
    private ImageView station_info;
    private TextView textForecastToday;
    private TextView textForecastTomorrow;

    private TextView temperatureMin;
    private TextView temperatureMax;
    private RealmResults<CityForecastRealm> cityForecasts;
    private RealmResults<RegionForecastRealm> regionForecasts;
    private RealmResults<TextForecastRealm> regionForecastsText;
    private RealmResults<AlertRealm> alertsToday;
    private RealmResults<AlertRealm> alertsTomorrow;
    private RealmResults<Measurement> cityMeasurement;
    private RealmResults<Outlook> outlooks;
    private ImageView forecastSignToday;
    /**
     * Day start used by the last getRealmData run; the queries are rebuilt only when
     * Util.getTodayStart() returns a different date, or after onDestroy clears this field.
     */
    private Date todayStart;
    private LottieAnimationView lottieAnimationView;
    /**
     * Index into C.seagullAnimations, picked at random on each animation tick.
     */
    private int whichAnimation = 0;
    private Handler seagullAnimationHandler;
    /**
     * True when the current sign came from a measurement rather than a forecast; onClick uses it
     * to choose the legend dialog type.
     */
    private boolean isAnimationFromMeasurement;
    /**
     * windKmh preference value at the last updateGui; onResume compares against it to redraw only
     * when the unit setting changed while the page was paused.
     */
    private boolean lastUsedUnits;

    private WeatherWindow weatherWindow;

    private ImageView weatherSign;
    private TextView temperatureBig;
    private LinearLayout dotsLayout;
    private TextView cityName;
    private ArrayList<View> currentPageIndicator;

    private TextView regionForecastTitle;
    private TextView videoForecastTitle;
    private TextView videoForecastTime;
    private ImageView videoForecastPlay;
    /**
     * Written by setUserVisibleHint. The seagull runnable keeps rescheduling while this is false
     * but only plays the animation when it is true.
     */
    private boolean visibleToUser = false;

    /**
     * Only records the flag; the superclass method is not called.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visibleToUser = isVisibleToUser;
    }

    /**
     * Reads the pager arguments, opens Realm and resolves currentCity before any view exists;
     * onCreateView and updateGui depend on currentCity being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        activity = (MainActivity) getActivity();
        showingClosest = args.getBoolean("showingClosest", false);
        isClosest = args.getBoolean("isClosest", false);
        fragmentPosition = args.getInt("position");

        realm = Realm.getDefaultInstance();
        // The closest page looks the city up from the last stored location instead of using the
        // pager position.
        if (isClosest) {
            currentCity = City.findClosestTo(realm, Preferences.getLastLocation());
        } else {
            RealmResults<City> cityList = activity.getCitiesList();
            // Example: with showingClosest true and fragmentPosition 3, the list index is 3 - 1 =
            // 2.
            int offset = showingClosest ? 1 : 0;
            int position = fragmentPosition - offset;

            // A position past the end of the list, for example after a city was removed, falls
            // back to the city found by name.
            if (position < cityList.size()) {
                currentCity = cityList.get(position);
            } else {
                RealmQuery<City> query = realm.where(City.class);
                query.equalTo("name", "Zagreb");
                currentCity = query.findFirst();
            }
        }
        // If no city was found by any path, the fallback city is flagged with setTag(true) and
        // position 0. Realm only allows writes to managed objects inside a transaction, hence the
        // begin and commit pair. MainActivity is then asked to refresh forecasts.
        if (currentCity == null) {
            RealmQuery<City> query = realm.where(City.class);
            query.equalTo("name", "Zagreb");
            currentCity = query.findFirst();
            realm.beginTransaction();
            currentCity.setTag(true);
            currentCity.setPosition(0);
            realm.commitTransaction();
            ((MainActivity) getActivity()).refreshForecasts(true);
        }

        // new Handler() binds to the Looper of the calling thread; onCreate runs on the main
        // thread, so the seagull runnables later run on the UI thread and can touch views.
        seagullAnimationHandler = new Handler();
    }

    /**
     * Builds all result sets for currentCity. RealmResults are live, so later reads by updateGui
     * see data written after the query without running it again.
     */
    private void getRealmData() {

        Date todayStartLocal = Util.getTodayStart();

        // On the first call todayStart is null, equals returns false, and the queries run.
        if (todayStartLocal.equals(todayStart)) {
            return;

        }

        todayStart = todayStartLocal;

        RealmQuery<Measurement> queryMeasurement = realm.where(Measurement.class);
        queryMeasurement.equalTo("city_id", currentCity.getMappedId());
        cityMeasurement = queryMeasurement.findAll();

        // Start of tomorrow and start of the day after, used as bounds for the alert queries.
        Date tomorrowStart = Util.getDayStart(1);
        Date tomorrowEnd = Util.getDayStart(2);

        Date now = new Date(System.currentTimeMillis());
        RealmQuery<CityForecastRealm> queryCityForecast = realm.where(CityForecastRealm.class);
        queryCityForecast.equalTo("city_id", currentCity.getMappedId());
        // The forecastDay filter is strict (greater than) and the results are sorted ascending.
        // The rest of the class reads index 0 as today, index 1 as tomorrow and index 2 onward as
        // later days.
        queryCityForecast.greaterThan("forecastDay", todayStart);
        queryCityForecast.sort("forecastDay", Sort.ASCENDING);
        cityForecasts = queryCityForecast.findAll();

        RealmQuery<RegionForecastRealm> queryRegionForecast = realm.where(RegionForecastRealm.class);
        queryRegionForecast.equalTo("city_id", currentCity.getMappedId());
        queryRegionForecast.greaterThan("forecastDay", todayStart);
        queryRegionForecast.sort("forecastDay", Sort.ASCENDING);
        regionForecasts = queryRegionForecast.findAll();

        RealmQuery<TextForecastRealm> queryTextForecast = realm.where(TextForecastRealm.class);
        queryTextForecast.equalTo("city_id", currentCity.getMappedId());
        queryTextForecast.greaterThan("forecastDay", todayStart);
        queryTextForecast.sort("forecastDay", Sort.ASCENDING);
        regionForecastsText = queryTextForecast.findAll();

        // Today's alerts begin between todayStart (inclusive) and tomorrowStart (exclusive) and
        // have not yet ended, because end must be at or after now.
        RealmQuery<AlertRealm> alertsQueryToday = realm.where(AlertRealm.class);
        alertsQueryToday.equalTo("city_id", currentCity.getMappedId());
        alertsQueryToday.greaterThanOrEqualTo("begin", todayStart);
        alertsQueryToday.greaterThanOrEqualTo("end", now);
        alertsQueryToday.lessThan("begin", tomorrowStart);
        alertsToday = alertsQueryToday.findAll();

        // Tomorrow's alerts must begin at or after tomorrowStart and end no later than
        // tomorrowEnd, so an alert that runs past the end of tomorrow is not included.
        RealmQuery<AlertRealm> alertsQueryTomorrow = realm.where(AlertRealm.class);
        alertsQueryTomorrow.equalTo("city_id", currentCity.getMappedId());
        alertsQueryTomorrow.greaterThanOrEqualTo("begin", tomorrowStart);
        alertsQueryTomorrow.lessThanOrEqualTo("end", tomorrowEnd);
        alertsTomorrow = alertsQueryTomorrow.findAll();

        // Outlooks are filtered with an inclusive filter from the start of today; updateGui reads
        // entries at an hour-dependent offset, and isCityOnCoast reads the type of entry 0.
        RealmQuery<Outlook> outlookQuery = realm.where(Outlook.class);
        outlookQuery.equalTo("city_id", currentCity.getMappedId());
        outlookQuery.greaterThanOrEqualTo("date", todayStart);
        outlookQuery.sort("date", Sort.ASCENDING);
        outlooks = outlookQuery.findAll();

    }

    /**
     * Drops the cached results, then closes Realm. After this no result set may be read, so
     * updateGui must not run on this instance again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        todayStart = null;
        cityForecasts = null;
        regionForecasts = null;
        regionForecastsText = null;
        alertsToday = null;
        alertsTomorrow = null;
        realm.close();
        activity = null;
        realm = null;
        seagullAnimationHandler = null;
    }

    /**
     * Inflates without attaching to the container. init runs updateGui straight away, so the page
     * is filled before it is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_weather_new, container, false);
        init();
        // Realm's addChangeListener throws IllegalStateException in some cases, such as on an
        // unmanaged object or on a thread without a Looper. The exception is swallowed here, so
        // the page then does not redraw on city changes.
        try {
            currentCity.addChangeListener(this);
        } catch (IllegalStateException e) {
        }
        return rootView;
    }

    /**
     * Must run after rootView is inflated. It binds every view, sets section titles from HTML
     * string resources, registers the scroll, refresh and click listeners, builds the page dots
     * and video time, and ends with a full updateGui.
     */
    public void init() {
        videoForecastTitle = (TextView) rootView.findViewById(R.id.video_forecast_title);
        videoForecastTitle.setText(Html.fromHtml(getString(R.string.video_prognoza)));
        videoForecastTime = (TextView) rootView.findViewById(R.id.video_forecats_time);
        videoForecastPlay = (ImageView) rootView.findViewById(R.id.video_forecast_play);
        videoForecastPlay.setOnClickListener(this);

        TextView forecast_for_today_title = (TextView) rootView.findViewById(R.id.forecast_for_today_title);
        forecast_for_today_title.setText(Html.fromHtml(getString(R.string.vremenska_prognoza)));
        TextView forecast_for_tomorrow_title = (TextView) rootView.findViewById(R.id.forecast_for_tomorrow_title);
        forecast_for_tomorrow_title.setText(Html.fromHtml(getString(R.string.prognoza_za_sutra)));


        currentCityPin = (ImageView) rootView.findViewById(R.id.myLocation);
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.dots_indicator);

        weatherSign = (ImageView) rootView.findViewById(R.id.weather_sign);
        temperatureBig = (TextView) rootView.findViewById(R.id.temperature);
        timeOfMeasure = (TextView) rootView.findViewById(R.id.timeOfMeasure);
        dateOfMeasure = (TextView) rootView.findViewById(R.id.dateOfMeasure);

        forecastForRegionLayout = (LinearLayout) rootView.findViewById(R.id.forecast_for_region_layout);
        forecastTomorrowLayout = (LinearLayout) rootView.findViewById(R.id.forecast_for_tomorrow);

        regionForecastTitle = (TextView) rootView.findViewById(R.id.forecast_for_region_title);
        regionForecastTitle.setText(Html.fromHtml(getString(R.string.prognoza_za_sljedece_dane)));

        station_info = (ImageView) rootView.findViewById(R.id.station_info);
        station_info.bringToFront();
        station_info.setOnClickListener(this);
        wind = (MeasurementRow) rootView.findViewById(R.id.wind_row);
        pressure = (MeasurementRow) rootView.findViewById(R.id.pressure_row);
        dPressure = (MeasurementRow) rootView.findViewById(R.id.dPressure_row);
        humidity = (MeasurementRow) rootView.findViewById(R.id.humidity_row);
        seaTemp = (MeasurementRow) rootView.findViewById(R.id.seaTemp_row);
        lastRain12 = (MeasurementRow) rootView.findViewById(R.id.lastRain12_row);
        lastRain24 = (MeasurementRow) rootView.findViewById(R.id.lastRain24_row);
        snowHeight = (MeasurementRow) rootView.findViewById(R.id.snowHeight_row);
        uvForecast = (MeasurementRow) rootView.findViewById(R.id.uvForecast_row);
        bioForecast = (MeasurementRow) rootView.findViewById(R.id.bioForecast_row);
        feel = (MeasurementRow) rootView.findViewById(R.id.feel_row);

        sunrise = (MeasurementRow) rootView.findViewById(R.id.sunrise_row);
        sunset = (MeasurementRow) rootView.findViewById(R.id.sunset_row);
        moonPhase = (MeasurementRow) rootView.findViewById(R.id.moon_phases_row);

        measurementStation = (TextView) rootView.findViewById(R.id.measurement_station_text);
        forecastCityTxt = (TextView) rootView.findViewById(R.id.forecast_city_text);
        forecastRegionTxt = (TextView) rootView.findViewById(R.id.forecast_region_text);
        outlookTitle = (TextView) rootView.findViewById(R.id.outlook_title);
        measurementStationDivider = rootView.findViewById(R.id.measurement_station_divider);
        forecastCityTxtTomorrow = (TextView) rootView.findViewById(R.id.forecast_city_text_tomorrow);
        forecastTomorrow = (ForecastRow) rootView.findViewById(R.id.forecast_for_tomorrow_row);
        forecastRegionTomorrow = (ForecastRow) rootView.findViewById(R.id.forecast_for_region_row_1);
        forecastRegionRow1 = (ForecastRow) rootView.findViewById(R.id.forecast_for_region_row_2);
        forecastRegionRow2 = (ForecastRow) rootView.findViewById(R.id.forecast_for_region_row_3);

        forecastRegionRow3 = (ForecastRow) rootView.findViewById(R.id.forecast_for_region_row_4);
        forecastTodayRow = (LinearLayout) rootView.findViewById(R.id.layout_temp_min_max);

        forecastTodayDivider = rootView.findViewById(R.id.divider_1);

        forecastRegionDividerToday = rootView.findViewById(R.id.forecast_for_region_divider_today);
        forecastRegionDividerTomorrow = rootView.findViewById(R.id.forecast_for_region_divider_1);
        forecastRegionDivider2 = rootView.findViewById(R.id.forecast_for_region_divider_2);
        forecastRegionDivider3 = rootView.findViewById(R.id.forecast_for_region_divider_3);

        forecastRegionRowToday = (ForecastRow) rootView.findViewById(R.id.forecast_for_region_row_today);
        alerts_container_today = (LinearLayout) rootView.findViewById(R.id.alerts_container_today);
        alertsContainerTomorrow = (LinearLayout) rootView.findViewById(R.id.alerts_container_tomorrow);
        outlookLayout = (LinearLayout) rootView.findViewById(R.id.forecact_sea_land);
        outlookForecastRow1 = (ForecastRow) rootView.findViewById(R.id.outlook_forecast_1);
        outlookForecastRow2 = (ForecastRow) rootView.findViewById(R.id.outlook_forecast_2);

        black_overlay = rootView.findViewById(R.id.black_overlay);

        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollview);
        scrollView.setScrollViewCallbacks(this);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(this);

        cityName = (TextView) rootView.findViewById(R.id.city);
        temperatureMin = (TextView) rootView.findViewById(R.id.temperatureMin);
        temperatureMax = (TextView) rootView.findViewById(R.id.temperatureMax);
        forecastSignToday = (ImageView) rootView.findViewById(R.id.weather_sign_1);

        weatherWindow = (WeatherWindow) rootView.findViewById(R.id.clouds_background);
        textForecastToday = (TextView) rootView.findViewById(R.id.content);
        textForecastTomorrow = (TextView) rootView.findViewById(R.id.forecast_for_tomorrow_content);

        lottieAnimationView = (LottieAnimationView) rootView.findViewById(R.id.lottie_view);

        setCityName();

        // The location pin appears only on the closest-city page.
        currentCityPin.setVisibility(isClosest ? View.VISIBLE : View.GONE);
        // Dots are drawn only when there is more than one city; with a single city the count is 0
        // and the dot layout is simply cleared.
        addDotsInLayout(activity.getNumberOfCities() > 1 ? activity.getNumberOfCities() : 0);
        // Each of the languages "en" and "de" reads its own stored last-modified key; every other
        // language reads the default key.
        if (Preferences.language().equals("en"))
            videoForecastTime.setText(Preferences.getString("VideoLastModifiedEn", ""));
        else if (Preferences.language().equals("de"))
            videoForecastTime.setText(Preferences.getString("VideoLastModifiedDe", ""));
        else
            videoForecastTime.setText(Preferences.getString("VideoLastModified", ""));
        updateGui();
    }

    /**
     * Both fields can be null: onDestroyView clears cityName, and localNameChanged may still call
     * this afterwards.
     */
    void setCityName() {
        if (cityName != null && currentCity != null) {
            cityName.setText(currentCity.getName());
        }
    }

    /**
     * Returns -1 when no city has been resolved.
     */
    public int getCurrentCityId() {
        return currentCity == null ? -1 : currentCity.getId();
    }

    /**
     * cancelRefresh runs before swipeRefreshLayout is nulled, because it does nothing once the
     * field is null. The seagull animation is cancelled before lottieAnimationView is nulled, and
     * any pending runnable also checks for null before using the view.
     */
    @Override
    public void onDestroyView() {
        cityName = null;
        currentCity.removeAllChangeListeners();
        cancelRefresh();
        swipeRefreshLayout.setOnRefreshListener(null);
        swipeRefreshLayout.removeAllViews();
        swipeRefreshLayout = null;
        scrollView.setScrollViewCallbacks(null);
        scrollView = null;
        cancelSeagullAnimation();
        lottieAnimationView = null;
        super.onDestroyView();
    }

    /**
     * Rebuilds the page dots from scratch. Example: count 3 and fragmentPosition 1 gives three
     * dots; the second and third get a 5 dp left margin, and only the second is set to full alpha.
     * The other dots keep the alpha defined in the layout.
     */
    public void addDotsInLayout(int count) {
        currentPageIndicator = new ArrayList<>();

        dotsLayout.removeAllViews();

        for (int i = 0; i < count; i++) {

            // The dot is inflated without a parent, so its layout params are built explicitly and
            // passed to addView.
            RelativeLayout dots = (RelativeLayout) getActivity()
                    .getLayoutInflater().inflate(R.layout.dot_layout, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            View indicator = dots.findViewById(R.id.dot);

            if (i > 0) {
                params.setMargins(MeteoApp.dipToPixels(getActivity(), 5), 0, 0, 0);
            }
            if (i == fragmentPosition) {
                indicator.setAlpha(1.0f);
            }
            currentPageIndicator.add(indicator);
            dotsLayout.addView(dots,params);
        }
    }

    /**
     * Looks drawables up by name: "img_" plus the sign by day, and at night "img_<sign>_moon"
     * first. getIdentifier returns 0 when no resource matches, which triggers the fallback to the
     * day image. Example: sign 3 at night gives img_3_moon if it exists, otherwise img_3. A
     * missing day image still returns 0.
     */
    private int getDrawableIdByName(int sign, boolean isDay) {
        if (isDay) {
            return getResources().getIdentifier("img_" + sign, "drawable", getContext().getPackageName());
        } else {
            try {
                int id = getResources().getIdentifier("img_" + sign + "_moon", "drawable", getContext().getPackageName());
                if (id != 0) {
                    return id;
                } else {
                    return getResources().getIdentifier("img_" + sign, "drawable", getContext().getPackageName());
                }
            } catch (Exception e) {
                return getResources().getIdentifier("img_" + sign, "drawable", getContext().getPackageName());
            }
        }
    }

    /**
     * Helpers for the pager transform: one shifts the dots vertically, one shifts the whole page
     * horizontally, one scales the page uniformly on both axes.
     */
    public void translateDotsLayout(float position) {
        dotsLayout.setTranslationY(position);
    }

    public void translateRootview(float position) {
        rootView.setTranslationX(position);
    }

    public void scaleRootview(float position) {
        rootView.setScaleX(position);
        rootView.setScaleY(position);
    }

    /**
     * Parallax: the weather window, info icon and animation move up at 30% of the scroll distance.
     * Example: scrollY 200 moves them by -60 px.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        weatherWindow.setTranslationY(-scrollY * 0.3f);
        station_info.setTranslationY(-scrollY * 0.3f);
        lottieAnimationView.setTranslationY(-scrollY * 0.3f);

        // pause the weather window effects once it is scrolled out of sight
        if (scrollY > weatherWindow.getHeight()) {
            weatherWindow.pauseVibration();

        } else {
            weatherWindow.resumeVibration();
        }
    }

    /**
     * Required by ObservableScrollViewCallbacks; touch start and end need no handling here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Acts only while the view's visible part starts at its top edge and is at most factor times
     * its height. hiddenFactor is the visible fraction. Example: height 100, factor 1, 40 px
     * visible and scrollY 50 give hiddenFactor 0.4, a translation of round(75 - 30) = 45, and,
     * with fade, an alpha of 0.8.
     */
    public void translateView(Rect rect, View view, int scrollY, boolean fade, float factor) {
        if (view.getLocalVisibleRect(rect) && rect.height() <= view.getHeight() * factor && rect.top == 0) {
            float hiddenFactor = (float) rect.height() / (view.getHeight() * factor);
            view.setTranslationY(Math.round(1.5f * scrollY - 1.5f * scrollY * hiddenFactor));
            if (fade) {
                view.setAlpha(hiddenFactor * 2f);
            }
        }
    }

    /**
     * Mirrors onResume: stops the refresh spinner, drops pending seagull runnables so none fire
     * while paused, and unregisters the preference listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelRefresh();
        seagullAnimationHandler.removeCallbacksAndMessages(null);
        Preferences.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Pending seagull runnables were removed in onPause. If the unit setting changed, updateGui
     * redraws and restarts the animation itself; otherwise only the animation loop is restarted.
     */
    @Override
    public void onResume() {
        super.onResume();
        cancelRefresh();
        if (Preferences.windKmh() != lastUsedUnits) {
            updateGui();
        } else {
            startSeagullAnimation();
        }
        Preferences.getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Sets the alpha of the black overlay view; the caller controls the dimming level.
     */
    public void setAlphaToOverlay(float alpha) {
        black_overlay.setAlpha(alpha);
    }

    /**
     * Tomorrow counts as available only when a second forecast entry exists and its tMax is not
     * the -99 sentinel.
     */
    private boolean hasCityForecastTomorrow() {
        if (cityForecasts.size() > 1 && cityForecasts.get(1).tMax != -99) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always false when there are no forecast entries, even if a measurement exists. Otherwise
     * true when today's tMax is set. If it is -99, the result falls back to whether the
     * measurement has a maximum temperature. Example: entry 0 with tMax -99 and measurement max
     * 21.0 gives true.
     */
    private boolean hasCityForecastToday(Measurement measurement) {
        int cityForecastSize = cityForecasts.size();
        if (cityForecastSize == 0) {
            return false;
        } else {
            boolean todayForecast = cityForecasts.get(0).tMax != -99;
            if (!todayForecast) {
                if (measurement != null) {
                    if (measurement.temperature_max != Measurement.NO_DATA) {
                        return true;
                    }
                }
            } else {
                return todayForecast;
            }
            return false;

        }
    }

    /**
     * Text forecasts are shown only when the app language is "hr"; tomorrow needs a second text
     * entry.
     */
    private boolean hasTxtForecastTomorrow() {

        return regionForecastsText.size() > 1 && Preferences.language().equals("hr");
    }

    private boolean hasTxtForecastToday() {

        return regionForecastsText.size() > 0 && Preferences.language().equals("hr");
    }

    private boolean hasAlertTomorrow() {
        if (alertsTomorrow.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * getRealmData must run first so that the result fields are set. The measurement is handled
     * before the forecasts because the today checks and the weather sign both depend on it.
     */
    private void updateGui() {
        getRealmData();

        Measurement currentMeasurement = null;
        if (cityMeasurement.size() > 0) {
            currentMeasurement = cityMeasurement.first();
            updateMeasurement(currentMeasurement);
        }

        if (hasCityForecastToday(currentMeasurement)) {
            forecastTodayRow.setVisibility(View.VISIBLE);
            forecastTodayDivider.setVisibility(View.VISIBLE);
            updateCityForecastToday(cityForecasts.get(0), currentMeasurement);
        } else {
            forecastTodayRow.setVisibility(View.GONE);
            forecastTodayDivider.setVisibility(View.GONE);
            uvForecast.setVisibility(View.GONE);
        }

        // The sign comes from the measurement when present, otherwise from today's forecast if it
        // is not -99. If neither applies, mSign stays -1 and isAnimationFromMeasurement keeps its
        // previous value.
        mSign = -1;
        if (currentMeasurement != null && currentMeasurement.sign != Measurement.NO_DATA) {
            mSign = currentMeasurement.sign;
            isAnimationFromMeasurement = true;
        } else if (cityForecasts.size() > 0) {
            if (cityForecasts.get(0).sign != -99) {
                mSign = cityForecasts.get(0).sign;
                isAnimationFromMeasurement = false;
            }
        }

        // The type of the first outlook entry selects which of the two title strings is used.
        if (outlooks.size() > 0) {
            int desc;
            if (outlooks.get(0).isOutlookTypeLand()) {
                desc = R.string.izgledi_kopno;
            } else {
                desc = R.string.izgledi_more;
            }
            // outlook entries start a day later once it is 16h or later
            int offset;
            DateTime now = DateTime.now();
            if (now.getHourOfDay() < 16) {
                offset = 4;
            } else {
                offset = 5;
            }
            // Example: at 10h with 6 outlooks, offset 4 shows entries 4 and 5. With exactly 5
            // entries, only row 1 is shown. At 17h the offset is 5, so at least 6 entries are
            // needed for the section to appear.
            if (offset < outlooks.size()) {
                outlookLayout.setVisibility(View.VISIBLE);
                outlookTitle.setText(Html.fromHtml(getString(desc)));
                outlookForecastRow1.setDateText(outlooks.get(offset).getDate());
                outlookForecastRow1.setMaxTemp((int) outlooks.get(offset).getTmax());
                outlookForecastRow1.setMinTemp((int) outlooks.get(offset).getTmin());
                outlookForecastRow1.setWeatherIcon(outlooks.get(offset).getSign());
                outlookForecastRow1.setWindIcon(outlooks.get(offset).getWind());

                offset++;
                if (offset < outlooks.size()) {
                    outlookForecastRow2.setVisibility(View.VISIBLE);
                    outlookForecastRow2.setDateText(outlooks.get(offset).getDate());
                    outlookForecastRow2.setMaxTemp((int) outlooks.get(offset).getTmax());
                    outlookForecastRow2.setMinTemp((int) outlooks.get(offset).getTmin());
                    outlookForecastRow2.setWeatherIcon(outlooks.get(offset).getSign());
                    outlookForecastRow2.setWindIcon(outlooks.get(offset).getWind());
                } else {
                    outlookForecastRow2.setVisibility(View.GONE);
                }
            } else {
                outlookLayout.setVisibility(View.GONE);
            }
        } else {
            outlookLayout.setVisibility(View.GONE);
        }
        // Rounds half up: 12.5 becomes 13 and -2.5 becomes -2. Without a measurement, 0 is passed
        // to the weather window.
        int temperatureValue = currentMeasurement != null ? (int) Math.floor(currentMeasurement.temperature + .5) : 0;
        weatherWindow.setWeather(mSign, currentCity.isDay() ? WeatherWindow.DAY : WeatherWindow.NIGHT, temperatureValue);
        station_info.setVisibility(View.VISIBLE);
        // The tomorrow section stays visible without a city forecast if there are alerts or a text
        // forecast for tomorrow; only the forecast row itself is hidden.
        if (hasCityForecastTomorrow()) {
            updateCityForecastTomorrow(cityForecasts.get(1));
            forecastTomorrowLayout.setVisibility(View.VISIBLE);
            forecastTomorrow.setVisibility(View.VISIBLE);
        } else {
            forecastTomorrow.setVisibility(View.GONE);
            if (hasAlertTomorrow() || hasTxtForecastTomorrow()) {
                forecastTomorrowLayout.setVisibility(View.VISIBLE);
            } else {
                forecastTomorrowLayout.setVisibility(View.GONE);

            }

        }


        if (hasTxtForecastToday()) {

            String content = regionForecastsText.get(0).text;
            textForecastToday.setText(content.trim());
            textForecastToday.setVisibility(View.VISIBLE);

        } else {

            textForecastToday.setVisibility(View.GONE);
        }
        // The bio icon uses entry 0 but is set only when at least two region forecasts exist.
        if (regionForecasts.size() > 1) {
            bioForecast.setBioIcon(regionForecasts.get(0).bio);

        }
        // Region forecasts take priority. For European cities without them, the third city
        // forecast (index 2) fills the region section instead.
        if (regionForecasts.size() > 0) {
            forecastForRegionLayout.setVisibility(View.VISIBLE);
            updateRegionForecast(regionForecasts, cityForecasts);
        } else {
            if (cityForecasts.size() > 2 && currentCity.isEuropeanCity()) {
                forecastForRegionLayout.setVisibility(View.VISIBLE);
                updateEuroCityForecast(cityForecasts.get(2));
            } else {
                forecastForRegionLayout.setVisibility(View.GONE);
            }
        }
        if (hasTxtForecastTomorrow()) {
            String content = regionForecastsText.get(1).text;
            textForecastTomorrow.setVisibility(View.VISIBLE);
            textForecastTomorrow.setText(content);
        } else {
            textForecastTomorrow.setVisibility(View.GONE);
        }


        // The alert boxes are rebuilt on every pass. The animation restarts with the new mSign,
        // and the current unit setting is recorded for onResume.
        updateAlertsToday();
        updateAlertsTomorrow();

        startSeagullAnimation();
        lastUsedUnits = Preferences.windKmh();
    }

    /**
     * Clears the container first so repeated updateGui calls do not stack duplicate boxes. Each
     * alert becomes one WarningBox labelled "begin - end" in alert time format.
     */
    private void updateAlertsTomorrow() {
        alertsContainerTomorrow.removeAllViews();
        if (hasAlertTomorrow())
            alertsContainerTomorrow.setVisibility(View.VISIBLE);
        else
            alertsContainerTomorrow.setVisibility(View.GONE);


        for (int i = 0; i < alertsTomorrow.size(); i++) {
            WarningBox wb = new WarningBox(getContext());
            String timeRange = Util.formatAlertTime(alertsTomorrow.get(i).begin)+" - "+Util.formatAlertTime(alertsTomorrow.get(i).end);
            wb.setData(alertsTomorrow.get(i).severity, timeRange, alertsTomorrow.get(i).kind, alertsTomorrow.get(i));

            alertsContainerTomorrow.addView(wb);

        }
    }

    /**
     * Same rebuild as for tomorrow, but the container is hidden whenever today's list is empty.
     */
    private void updateAlertsToday() {
        alerts_container_today.removeAllViews();
        if (alertsToday.size() == 0)
            alerts_container_today.setVisibility(View.GONE);
        else
            alerts_container_today.setVisibility(View.VISIBLE);

        for (int i = 0; i < alertsToday.size(); i++) {
            WarningBox wb = new WarningBox(getContext());

            String timeRange = Util.formatAlertTime(alertsToday.get(i).begin)+" - "+Util.formatAlertTime(alertsToday.get(i).end);
            wb.setData(alertsToday.get(i).severity, timeRange, alertsToday.get(i).kind, alertsToday.get(i));
            alerts_container_today.addView(wb);
        }
    }

    /**
     * Stops a running animation and drops every pending runnable on the handler, so the
     * self-rescheduling loop ends.
     */
    private void cancelSeagullAnimation() {
        if (lottieAnimationView != null && lottieAnimationView.isAnimating()) {
            lottieAnimationView.cancelAnimation();
            lottieAnimationView.clearAnimation();
        }
        seagullAnimationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts a self-rescheduling loop. It only runs for coastal cities, in daytime, with a sign
     * that allows seagulls. Pending runnables are removed first, so at most one is queued. Each
     * tick fires after a random 8000 to 12000 ms, picks a random animation, plays it only if the
     * page is visible, then calls this method again, which re-checks the conditions.
     */
    private void startSeagullAnimation() {
        if (!isCityOnCoast()) {
            return;
        }

        boolean isDay = currentCity.isDay();
        if (!shoudlShowSeagull(mSign, isDay)) {
            return;
        }

        seagullAnimationHandler.removeCallbacksAndMessages(null);
        seagullAnimationHandler.postDelayed(() -> {
            if (lottieAnimationView == null) {
                return;
            }

            whichAnimation = Util.randomWithRange(0, C.seagullAnimations.length - 1);

            lottieAnimationView.clearAnimation();
            lottieAnimationView.cancelAnimation();

            if (visibleToUser) {
                lottieAnimationView.setAnimation(C.seagullAnimations[whichAnimation], LottieAnimationView.CacheStrategy.Strong);
                lottieAnimationView.playAnimation(0f, 1f);
            }
            Log.d("Lottie", "StartAnimation: " + whichAnimation + ", visible flag" + visibleToUser);

            startSeagullAnimation();
        }, Util.randomWithRange(8000, 12000));
    }

    /**
     * A city counts as coastal when its first outlook is not of land type; with no outlooks loaded
     * the answer is false.
     */
    private boolean isCityOnCoast() {
        if (outlooks == null || outlooks.size() < 1) {
            return false;
        }

        return !outlooks.get(0).isOutlookTypeLand();
    }

    /**
     * For both min and max, measured values are preferred over forecast values and rounded half
     * up. A value of -99 is shown as a dash. Example: measured min 3.4 gives floor(3.9) = 3, shown
     * as "3 / ". With no measurement and a forecast tMin of -99, "- /" is shown.
     */
    private void updateCityForecastToday(CityForecastRealm forecast, Measurement todayMeasurement) {

        forecastSignToday.setImageResource(getDrawableIdByName(forecast.sign, currentCity.isDay()));
        int tMin;
        if (todayMeasurement != null && todayMeasurement.temperature_min != Measurement.NO_DATA) {
            tMin = (int) Math.floor(todayMeasurement.temperature_min + 0.5f);
        } else {
            if (forecast.tMin != -99) {
                tMin = (int) Math.floor(forecast.tMin + 0.5f);
            } else {
                tMin = -99;
            }
        }
        if (tMin == -99) {
            temperatureMin.setText("- /");
        } else {
            temperatureMin.setText(String.valueOf(tMin) + " / ");
        }

        int tMax;
        if (todayMeasurement != null && todayMeasurement.temperature_max != Measurement.NO_DATA) {
            tMax = (int) Math.floor(todayMeasurement.temperature_max + 0.5f);
        } else {
            if (forecast.tMax != -99) {
                tMax = (int) Math.floor(forecast.tMax + 0.5f);
            } else {
                tMax = -99;
            }
        }
        if (tMax == -99) {

            temperatureMax.setText(" -");
        } else {

            temperatureMax.setText(Html.fromHtml("<b>" + String.valueOf(tMax) + "</b>"));
        }
        // The UV row appears only when uvSign is 1 or more.
        if (forecast.uvSign < 1) {
            uvForecast.setVisibility(View.GONE);
        } else {
            uvForecast.setVisibility(View.VISIBLE);
            uvForecast.setValueText("" + forecast.uvSign, 0L, forecast.uvSign);
        }


    }

    /**
     * Shows only the first future row, filled with the passed city forecast, and hides the other
     * region rows and dividers. The wind icon is set to null.
     */
    private void updateEuroCityForecast(CityForecastRealm forecast) {
        forecastRegionTxt.setText(Html.fromHtml(getString(R.string.prognoza_za) + ": <b>" + forecast.forecastCity + "</b>"));
        forecastRegionRowToday.setVisibility(View.GONE);
        forecastRegionDividerToday.setVisibility(View.GONE);
        forecastRegionTomorrow.setVisibility(View.GONE);
        forecastRegionDividerTomorrow.setVisibility(View.GONE);
        forecastRegionDivider2.setVisibility(View.GONE);
        forecastRegionDivider3.setVisibility(View.GONE);
        forecastRegionRow1.setVisibility(View.VISIBLE);
        forecastRegionRow1.setMinTemp((int) forecast.tMin);
        forecastRegionRow1.setMaxTemp((int) forecast.tMax);
        forecastRegionRow1.setWeatherIcon(forecast.sign);
        forecastRegionRow1.setDateText(forecast.forecastDay);
        forecastRegionRow1.setWindIcon(null);

        forecastRegionRow2.setVisibility(View.GONE);
        forecastRegionRow3.setVisibility(View.GONE);
    }

    /**
     * Needs at least two region entries. The today and tomorrow rows are shown only where the city
     * forecast for that day is missing, so region data fills the gap. Entries 2, 3 and 4 fill rows
     * 1 to 3. The early returns leave later rows as they were set by earlier calls.
     */
    private void updateRegionForecast(RealmResults<RegionForecastRealm> forecasts, RealmResults<CityForecastRealm> cityForecasts) {
        if (forecasts == null) return;
        if (forecasts.size() < 2) return;

        Measurement m = cityMeasurement.size() > 0 ? cityMeasurement.first() : null;

        forecastRegionTxt.setText(Html.fromHtml(getString(R.string.progoza_za_regiju) + ": <b>" + TransExKt.get(forecasts.get(0).regionName) + "</b>"));

        if (hasCityForecastToday(m)) {
            forecastRegionRowToday.setVisibility(View.GONE);
            forecastRegionDividerToday.setVisibility(View.GONE);
        } else {
            forecastRegionRowToday.setVisibility(View.VISIBLE);
            forecastRegionDividerToday.setVisibility(View.VISIBLE);
            forecastRegionRowToday.setMinTemp((int) forecasts.get(0).tMin);
            forecastRegionRowToday.setMaxTemp((int) forecasts.get(0).tMax);
            forecastRegionRowToday.setWeatherIcon(forecasts.get(0).sign);
            forecastRegionRowToday.setDateText(forecasts.get(0).forecastDay);
            forecastRegionRowToday.setWindIcon(forecasts.get(0).wind);
        }


        if (hasCityForecastTomorrow()) {
            forecastRegionTomorrow.setVisibility(View.GONE);
            forecastRegionDividerTomorrow.setVisibility(View.GONE);
        } else {
            forecastRegionTomorrow.setVisibility(View.VISIBLE);
            forecastRegionDividerTomorrow.setVisibility(View.VISIBLE);
            forecastRegionTomorrow.setMinTemp((int) forecasts.get(1).tMin);
            forecastRegionTomorrow.setMaxTemp((int) forecasts.get(1).tMax);
            forecastRegionTomorrow.setWeatherIcon(forecasts.get(1).sign);
            forecastRegionTomorrow.setDateText(forecasts.get(1).forecastDay);
            forecastRegionTomorrow.setWindIcon(forecasts.get(1).wind);
        }

        if (forecasts.size() < 3) {
            return;
        } else {
            forecastRegionRow1.setVisibility(View.VISIBLE);
            forecastRegionRow1.setMinTemp((int) forecasts.get(2).tMin);
            forecastRegionRow1.setMaxTemp((int) forecasts.get(2).tMax);
            forecastRegionRow1.setWeatherIcon(forecasts.get(2).sign);
            forecastRegionRow1.setDateText(forecasts.get(2).forecastDay);
            forecastRegionRow1.setWindIcon(forecasts.get(2).wind);
        }

        if (forecasts.size() < 4) {
            return;
        } else {
            forecastRegionRow2.setVisibility(View.VISIBLE);
            forecastRegionDivider2.setVisibility(View.VISIBLE);
            forecastRegionRow2.setMinTemp((int) forecasts.get(3).tMin);
            forecastRegionRow2.setMaxTemp((int) forecasts.get(3).tMax);
            forecastRegionRow2.setWeatherIcon(forecasts.get(3).sign);
            forecastRegionRow2.setDateText(forecasts.get(3).forecastDay);
            forecastRegionRow2.setWindIcon(forecasts.get(3).wind);
        }


        DateTime now = DateTime.now();


        // The fifth entry (index 4) is shown only from 16h onward, and only when it exists.
        if (forecasts.size() < 5 || now.getHourOfDay() < 16) {
            forecastRegionRow3.setVisibility(View.GONE);
        } else {
            forecastRegionRow3.setVisibility(View.VISIBLE);
            forecastRegionDivider3.setVisibility(View.VISIBLE);
            forecastRegionRow3.setMinTemp((int) forecasts.get(4).tMin);
            forecastRegionRow3.setMaxTemp((int) forecasts.get(4).tMax);
            forecastRegionRow3.setWeatherIcon(forecasts.get(4).sign);
            forecastRegionRow3.setDateText(forecasts.get(4).forecastDay);
            forecastRegionRow3.setWindIcon(forecasts.get(4).wind);
        }

    }

    /**
     * Rounds the temperatures half up. The date is read from a detached copy made with
     * copyFromRealm.
     */
    private void updateCityForecastTomorrow(CityForecastRealm forecast) {

        forecastTomorrow.setWeatherIcon(forecast.sign);
        int tMin = (int) Math.floor(forecast.tMin + 0.5f);
        forecastTomorrow.setMinTemp(tMin);
        int tMax = (int) Math.floor(forecast.tMax + 0.5f);
        forecastTomorrow.setMaxTemp(tMax);

        CityForecastRealm f = realm.copyFromRealm(forecast);
        forecastTomorrow.setDateText(f.forecastDay);

        // The "forecast for" label appears only when the forecast names a city.
        if (forecast.forecastCity != null) {
            forecastCityTxtTomorrow.setVisibility(View.VISIBLE);
            forecastCityTxtTomorrow.setText(Html.fromHtml(getString(R.string.prognoza_za) + ": <b>" + forecast.forecastCity + "</b>"));
        } else {
            forecastCityTxtTomorrow.setVisibility(View.GONE);
        }
    }

    /**
     * Compares only the Joda day of the week (1 to 7) of the timestamp and of now, in the default
     * time zone. getTimeString uses the result to choose between the "today" and "yesterday"
     * wording.
     */
    private boolean measuredToday(long timeInLong) {
        DateTime dT = new DateTime(timeInLong);
        int todayDay = new DateTime().getDayOfWeek();
        int measurementDay = dT.getDayOfWeek();

        return measurementDay == todayDay;
    }

    /**
     * Fills the header and measurement rows from one measurement, then sets the station and
     * forecast-city labels.
     */
    private void updateMeasurement(Measurement measurement) {
        boolean isDay = currentCity.isDay();
        weatherSign.setImageResource(getDrawableIdByName(measurement.sign, isDay));

        int temperatureValue = (int) Math.floor(measurement.temperature + 0.5);

        // Screens narrower than 360 dp use 72 dp text for the big temperature, wider ones 90 dp.
        if (Util.getScreenWidthDP(getActivity()) < 360) {
            temperatureBig.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 72);
        } else {
            temperatureBig.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 90);
        }
        // Values of -50 or below are shown as a dash. This covers -99: floor(-98.5) = -99.
        if (temperatureValue > -50) {

            temperatureBig.setText(String.valueOf(temperatureValue) + "°C");
        } else {
            temperatureBig.setText("-");
        }

        SunriseSunset today = currentCity.getSunrise();
        sunrise.setSunriseOrSunset(today.sunriseHour, today.sunriseMinute, currentCity.isEuropeanCity());
        sunset.setSunriseOrSunset(today.sunsetHour, today.sunsetMinute, currentCity.isEuropeanCity());

        // The measured-at line is built from the temperature's timestamp, while the date line
        // below always shows the current time.
        String time = getTimeString(measurement.temperature_when, Measurement.getTimeOfMesure(measurement.temperature_when));

        timeOfMeasure.setText(Html.fromHtml(time));
        Long currentTime = System.currentTimeMillis();
        dateOfMeasure.setText(Html.fromHtml(Measurement.getDayOfMeasure(currentTime)));
        feel.setValueText(measurement.feel, measurement.feel_when, 0.0f);
        wind.setValueText(measurement.wind_speed + "", measurement.wind_speed_when, measurement.wind_speed);
        wind.setWindIconRotation(measurement.wind_direction);
        pressure.setValueText(measurement.pressure + "", measurement.pressure_when, measurement.pressure);
        dPressure.setValueText(measurement.dPressure + "", measurement.dPressure_when, measurement.dPressure);
        humidity.setValueText(measurement.humidity + "", measurement.humidity_when, measurement.humidity);
        seaTemp.setValueText(measurement.temperature_sea + "", measurement.temperature_sea_when, measurement.temperature_sea);
        // When both the 12 h and 24 h rain values are zero, the 12 h row receives -99 as its value
        // instead of 0.
        lastRain12.setValueText(measurement.rain12h + "", measurement.rain12h_when,
                measurement.rain12h == 0.0f && measurement.rain24h == 0.0f ? -99 : measurement.rain12h);
        lastRain24.setValueText(measurement.rain24h + "", measurement.rain24h_when, measurement.rain24h);
        snowHeight.setValueText(measurement.snow + "", measurement.snow_when, measurement.snow);

        Long moonTime = System.currentTimeMillis();
        LocalDate moonDate = new LocalDate(moonTime);
        // The moon phase for the current moment is looked up in Realm and shown together with
        // today's local date.
        Moon moon = MoonKt.getPhaseTime(realm, moonTime);
        moonPhase.setMoonPhasesNew(moon, moonDate);

        // All labels are hidden first and then re-shown as needed. When both the station and
        // forecast-city labels appear, the 10 dp bottom padding moves from the station text to the
        // forecast text.
        forecastCityTxt.setVisibility(View.GONE);
        measurementStation.setVisibility(View.GONE);
        measurementStationDivider.setVisibility(View.GONE);
        if (measurement.stationName != null) {
            measurementStation.setText(Html.fromHtml(getString(R.string.podatci_izmjereni_u_mjernoj_postaji) + " <b>" + measurement.stationName + "</b>"));
            measurementStation.setVisibility(View.VISIBLE);
            measurementStationDivider.setVisibility(View.VISIBLE);

            measurementStation.setPadding(0, 0, 0, MeteoApp.dipToPixels(getContext(), 10));


        }
        if (cityForecasts.size() > 0 && cityForecasts.get(0).forecastCity != null) {
            forecastCityTxt.setVisibility(View.VISIBLE);
            forecastCityTxt.setText(Html.fromHtml(getString(R.string.prognoza_za) + ": <b>" + cityForecasts.get(0).forecastCity + "</b>"));
            measurementStation.setPadding(0, 0, 0, 0);
            forecastCityTxt.setPadding(0, 0, 0, MeteoApp.dipToPixels(getContext(), 10));
            measurementStationDivider.setVisibility(View.VISIBLE);


        }

    }

    /**
     * A value of -99 is shown as "N/A" and hides the time line; any other value is shown bold with
     * its unit, followed by the measured-at time.
     */
    private void updateMeasurementFloat(TextView desc, TextView whenDesc, String units, float value, long when) {
        if (value == -99) {
            desc.setText("N/A");
            whenDesc.setVisibility(View.GONE);
        } else {
            whenDesc.setVisibility(View.VISIBLE);
            desc.setText(Html.fromHtml("<b>" + value + "</b> " + units));
            String time = getTimeString(when, Measurement.getTimeOfMesure(when));

            whenDesc.setText(time);
        }
    }

    /**
     * Builds HTML for the measured-at text. English and German use fixed phrases; any other
     * language uses the default phrase plus satiText for the hour. Example: hour 14 today in
     * English gives "Measured <b>at 14:00</b> hours".
     */
    private String getTimeString(long when, int hoursOfMeasure) {
        String time;
        if (Preferences.language().equals("en"))
            time = measuredToday(when) ? "Measured <b>at " + hoursOfMeasure + ":00</b> hours" : "Measured <b>yesterday at "
                    + hoursOfMeasure + ":00</b> hours";
        else if (Preferences.language().equals("de"))
            time = measuredToday(when) ? "Gemessen <b>um " + hoursOfMeasure + ":00</b> Uhr" : "Gestern gemessen <b>um "
                    + hoursOfMeasure + ":00</b> Uhr";
        else
            time = measuredToday(when) ? "Izmjereno <b>u " + hoursOfMeasure + "</b> " + satiText(hoursOfMeasure) : "Izmjereno <b>jučer u " + hoursOfMeasure + "</b> " + satiText(hoursOfMeasure);
        return time;
    }

    /**
     * Pull-to-refresh only asks MainActivity to reload; the spinner is stopped later through
     * forecastUpdateFinished.
     */
    @Override
    public void onRefresh() {
        ((MainActivity) getActivity()).refreshForecasts(true);
    }

    /**
     * The key is ignored; any finished update stops the spinner.
     */
    public void forecastUpdateFinished(String key) {
        cancelRefresh();
    }

    /**
     * Does nothing once onDestroyView has cleared the layout.
     */
    private void cancelRefresh() {
        if (swipeRefreshLayout == null) return;
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.destroyDrawingCache();
        swipeRefreshLayout.clearAnimation();
    }

    /**
     * Called by the listener on currentCity. updateGui re-queries only when the day changed;
     * otherwise it redraws from the live results.
     */
    @Override
    public void onChange(RealmModel realmModel) {
        updateGui();
    }


    /**
     * Only the closest-city page has a location-dependent name, so the other pages ignore this
     * call.
     */
    public void localNameChanged() {
        if (!isClosest) {
            return;
        }
        setCityName();
    }

    /**
     * Forwarded only once the weather window has been bound in init.
     */
    public void setOnScreen(boolean status) {
        if (weatherWindow != null) {
            weatherWindow.setOnScreen(status);
        }
    }


    /**
     * The play icon starts the video through MainActivity, and any exception is only printed. The
     * station icon opens LegendActivity with a dialog type chosen by the sign source and a flag of
     * 1 for European cities, otherwise 0.
     */
    @Override
    public void onClick(View view) {
        if (view == videoForecastPlay) {
            try {
                ((MainActivity) getActivity()).startVideo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }
        int euro = 0;
        if (currentCity != null) {
            if (currentCity.isEuropeanCity())
                euro = 1;
        }
        if (view == station_info) {
            LegendActivity.newActivity(getActivity(), isAnimationFromMeasurement ? LegendActivity.INFO_DIALOG : LegendActivity.INFO_DIALOG_FORECAST, euro);
        }


    }

    /**
     * Registered only between onResume and onPause; only the windKmh key triggers a redraw.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("windKmh"))
            updateGui();
    }

    /**
     * Sets the text as given; callers pass the already formatted time.
     */
    public void setLastModifiedVideo(String lastModified) {
        videoForecastTime.setText(lastModified);

    }

    /**
     * Seagulls are shown only by day and only for sign values 1 or 2.
     */
    private boolean shoudlShowSeagull(int sign, boolean day) {
        if (!day) {
            return false;
        }
        if (sign != 1 && sign != 2) {
            return false;
        }
        return true;
    }

    /**
     * Picks the word form for the hour count. 1 and 21 give "sat"; 2 to 4 and 22 to 24 give
     * "sata"; every other value, for example 0, 5 or 14, gives "sati".
     */
    public String satiText(int sati) {
        String text;
        switch (sati) {
            case 1:
            case 21:
                text = "sat";
                break;
            case 2:
            case 3:
            case 4:
            case 22:
            case 23:
            case 24:
                text = "sata";
                break;
            default:
                text = "sati";
        }

        return text;
    }
}
