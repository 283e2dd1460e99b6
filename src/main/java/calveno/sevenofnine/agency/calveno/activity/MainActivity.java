package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.adapter.DrawerAdapter;
import calveno.sevenofnine.agency.calveno.adapter.ViewPagerAdapter;
import calveno.sevenofnine.agency.calveno.api.ApiManager;
import calveno.sevenofnine.agency.calveno.fcm.FCMInstanceIdService;
import calveno.sevenofnine.agency.calveno.fragment.WeatherFragment;
import calveno.sevenofnine.agency.calveno.helper.UpdateForecastsAsyncTask;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.model.MainForecast;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The main screen: one weather page per saved city (after a closest-city page when that is
 * chosen), the drawer menu to the other screens, the forecast download and the video forecast.
 */
public class MainActivity extends BaseActivity implements DrawerAdapter.ClickCallback, ViewPager.OnPageChangeListener,
        View.OnClickListener, ApiManager.ForecastCallback, ApiManager.HrtVideoCallback {

    static final int SETTINGS_REQUEST_CODE = 408;
    private static final int LOCATIONS_REQUEST_CODE = 10;
    /**
     * Stored forecasts older than this are downloaded again when the screen starts.
     */
    private static final long FORECAST_MAX_AGE = 30 * 60 * 1000L;

    private Realm realm;
    private RealmResults<City> citiesList;
    private RealmResults<City> allCities;
    private boolean showClosest;
    private boolean downloading;

    private Toolbar toolbar;
    private ImageView locations;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView drawerList;
    private DrawerAdapter drawerAdapter;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        setToolbar();
        initDrawer();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);

        // With no saved city, Zagreb becomes the first one. On the very first start the city
        // list may still be importing; the pager is then set up once Zagreb is stored.
        if (getCitiesList().isEmpty() && !saveFirstCity()) {
            waitForCities();
        } else {
            initPager();
            // A recreated screen keeps the page the pager restores.
            if (savedInstanceState == null) {
                showRequestedPage(getIntent());
            }
        }

        // A warning notification asks for the newest alerts, otherwise only old or missing
        // forecasts are downloaded.
        refreshForecasts(savedInstanceState == null && getIntent().getBooleanExtra("fromNotification", false));
        registerPush();
        sendGemiusEvent();
    }

    private void sendGemiusEvent() {
        AudienceEvent event = new AudienceEvent(this);
        event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.sendEvent();
    }

    @Override
    public void finish() {
        sendGemiusEvent();
        super.finish();
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        locations = (ImageView) findViewById(R.id.locations);
        locations.setOnClickListener(this);
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle puts the menu button on the toolbar and opens the drawer from it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.main_open_drawer, R.string.main_close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);

        drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerAdapter = new DrawerAdapter(this, Util.getDrawerList(this));
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(drawerAdapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The date of the video in the chosen language is asked for on every start.
        String language = Preferences.language();
        if (language.equals("en")) {
            ApiManager.getInstance().getVideoLastModifiedEn(this);
        } else if (language.equals("de")) {
            ApiManager.getInstance().getVideoLastModifiedDe(this);
        } else {
            ApiManager.getInstance().getVideoLastModified(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted, so the pages of a new pager exist by the time it runs.
        viewPager.post(this::setPagesOnScreen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WeatherFragment fragment = adapter.getFragment(i);
                if (fragment != null) {
                    fragment.setOnScreen(false);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
        drawerLayout.removeDrawerListener(drawerToggle);
        if (allCities != null) {
            allCities.removeAllChangeListeners();
            allCities = null;
        }
        if (realm != null && !realm.isClosed()) {
            realm.close();
            realm = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The widget city id is passed on to the pager, and null is allowed.
     */
    public static void newActivity(Activity activity, String widgetCityId) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("widgetCityId", widgetCityId);
        activity.startActivity(intent);
    }

    // #####################################################
    // # Cities and pages
    // #####################################################

    /**
     * Saved cities in their saved order, the same query as LocationsActivity. Pages restored by
     * the fragment manager ask for it before onCreate has run, so it is made on first use.
     */
    public RealmResults<City> getCitiesList() {
        if (citiesList == null) {
            if (realm == null) {
                realm = Realm.getDefaultInstance();
            }
            showClosest = Preferences.showClosestCity();
            RealmQuery<City> query = realm.where(City.class);
            query.equalTo("tag", true);
            citiesList = query.findAll().sort("position", Sort.ASCENDING);
        }
        return citiesList;
    }

    /**
     * The number of pages, the closest-city page included.
     */
    public int getNumberOfCities() {
        return getCitiesList().size() + (showClosest ? 1 : 0);
    }

    private void initPager() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), getCitiesList(), showClosest);
        viewPager.setAdapter(adapter);
    }

    /**
     * Builds the pages again from the saved list and the closest-city setting.
     */
    private void rebuildPager() {
        citiesList = null;
        if (getCitiesList().isEmpty()) {
            saveFirstCity();
        }
        initPager();
    }

    /**
     * Tags Zagreb as the only saved city. False when the city list has no Zagreb yet.
     */
    private boolean saveFirstCity() {
        RealmQuery<City> query = realm.where(City.class);
        query.equalTo("name", "Zagreb");
        City zagreb = query.findFirst();
        if (zagreb == null) {
            return false;
        }
        realm.beginTransaction();
        zagreb.setTag(true);
        zagreb.setPosition(0);
        realm.commitTransaction();
        return true;
    }

    private void waitForCities() {
        allCities = realm.where(City.class).findAll();
        allCities.addChangeListener(new RealmChangeListener<RealmResults<City>>() {
            @Override
            public void onChange(RealmResults<City> cities) {
                if (!saveFirstCity()) {
                    return;
                }
                allCities.removeAllChangeListeners();
                allCities = null;
                rebuildPager();
                showRequestedPage(getIntent());
                refreshForecasts(false);
                registerPush();
            }
        });
    }

    /**
     * A widget tap opens its city's page; anything else (a notification too) opens the first.
     */
    private void showRequestedPage(Intent intent) {
        String widgetCityId = intent.getStringExtra("widgetCityId");
        if (widgetCityId == null) {
            viewPager.setCurrentItem(0, false);
            return;
        }
        int cityId;
        try {
            cityId = Integer.parseInt(widgetCityId);
        } catch (NumberFormatException e) {
            return;
        }
        // A current-location widget belongs to the closest-city page.
        if (cityId == WidgetConfigurationActivity.CURRENT_LOCATION) {
            if (showClosest) {
                viewPager.setCurrentItem(0, false);
                return;
            }
            City closest = City.findClosestTo(realm, Preferences.getLastLocation());
            if (closest == null) {
                return;
            }
            cityId = closest.getId();
        }
        showCity(cityId);
    }

    /**
     * Moves the pager to the saved city with this id; an unknown id leaves the page as it is.
     */
    private void showCity(int cityId) {
        RealmResults<City> cities = getCitiesList();
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).getId() == cityId) {
                viewPager.setCurrentItem(i + (showClosest ? 1 : 0), false);
                return;
            }
        }
    }

    /**
     * Only the page on screen runs its sky animation.
     */
    private void setPagesOnScreen() {
        if (adapter == null) {
            return;
        }
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            WeatherFragment fragment = adapter.getFragment(i);
            if (fragment != null) {
                fragment.setOnScreen(i == current);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setPagesOnScreen();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // #####################################################
    // # Forecasts
    // #####################################################

    /**
     * The forecast ids of the pages: the closest city's, when shown, and the saved cities'.
     */
    private Set<Integer> getForecastIds() {
        Set<Integer> ids = new LinkedHashSet<>();
        if (showClosest) {
            City closest = City.findClosestTo(realm, Preferences.getLastLocation());
            if (closest != null) {
                ids.add(closest.getMappedId());
            }
        }
        for (City city : getCitiesList()) {
            ids.add(city.getMappedId());
        }
        return ids;
    }

    /**
     * True when a city's forecast was never downloaded or is older than FORECAST_MAX_AGE.
     */
    private boolean forecastsOutdated(Set<Integer> ids) {
        long oldest = System.currentTimeMillis() - FORECAST_MAX_AGE;
        for (Integer id : ids) {
            RealmQuery<City> query = realm.where(City.class);
            query.equalTo("id", id.intValue());
            City city = query.findFirst();
            if (city == null || city.lastRefreshed < oldest) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the forecasts of all pages; with force false only when the stored ones are old or
     * missing. The pages redraw from Realm, and their spinners stop when the download ends.
     */
    public void refreshForecasts(boolean force) {
        if (downloading) {
            return;
        }
        Set<Integer> ids = getForecastIds();
        if (ids.isEmpty() || (!force && !forecastsOutdated(ids))) {
            forecastsUpdateFinished();
            return;
        }
        downloading = true;
        ApiManager.getInstance().getForecast(this, TextUtils.join(",", ids));
    }

    @Override
    public void onSuccess(HashMap<Integer, MainForecast> forecasts) {
        new UpdateForecastsAsyncTask() {
            @Override
            protected void onPostExecute(Void result) {
                downloading = false;
                forecastsUpdateFinished();
            }
        }.execute(forecasts);
    }

    @Override
    public void onFailure(String message) {
        downloading = false;
        forecastsUpdateFinished();
        // The toast separates lost connectivity from a server-side error.
        if (!Util.isNetworkOn()) {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void forecastsUpdateFinished() {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            WeatherFragment fragment = adapter.getFragment(i);
            if (fragment != null) {
                fragment.forecastUpdateFinished("forecast");
            }
        }
    }

    /**
     * Registers the saved cities and the language for warnings; FCMInstanceIdService skips the
     * request when neither changed since the last registration.
     */
    private void registerPush() {
        List<Integer> ids = new ArrayList<>();
        for (City city : getCitiesList()) {
            ids.add(city.getId());
        }
        new FCMInstanceIdService.AsyncRegister().execute(ids);
    }

    // #####################################################
    // # Video forecast
    // #####################################################

    /**
     * Opens the forecast video of the chosen language in a video player and clears its "new"
     * badge.
     */
    public void startVideo() {
        String language = Preferences.language();
        String video;
        if (language.equals("en")) {
            video = "vrijeme-en.mp4";
        } else if (language.equals("de")) {
            video = "vrijeme-de.mp4";
        } else {
            video = "vrijeme19.mp4";
        }
        Preferences.setIsVideoNew(false, language);
        drawerAdapter.notifyDataSetChanged();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(C.HRT_VIDEO_BASE_URL + "/media/hrtprognoza/" + video), "video/mp4");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String lastModified) {
        // The drawer reads the stored date itself; the pages are given it.
        drawerAdapter.setVideoLastModified(lastModified);
        if (adapter != null && lastModified != null) {
            adapter.setLastModifiedVideo(lastModified);
        }
    }

    @Override
    public void onFailure(int type) {

    }

    // #####################################################
    // # Drawer and other screens
    // #####################################################

    @Override
    public void click(int position) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // The order is that of Util.getDrawerList.
        switch (position) {
            case 0:
                startVideo();
                break;
            case 1:
                WebcamsListActivity.newActivity(this);
                break;
            case 2:
                TrafficActivity.newActivity(this);
                break;
            case 3:
                RadarActivity.newActivity(this);
                break;
            case 4:
                NauticalActivity.newActivity(this);
                break;
            case 5:
                SettingsActivity.newActivity(this);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == locations) {
            LocationsActivity.newActivity(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
            // The language changed: register it for warnings and build the screen again in it.
            registerPush();
            recreate();
        } else if (requestCode == LOCATIONS_REQUEST_CODE && resultCode > 0) {
            // Bit 0 says the list or the closest-city setting changed; the rest is the id of a
            // city to show.
            if ((resultCode & RESULT_FIRST_USER) != 0) {
                rebuildPager();
                refreshForecasts(false);
                registerPush();
            }
            int cityId = resultCode >> 8;
            if (cityId > 0) {
                showCity(cityId);
            }
        }
    }
}
