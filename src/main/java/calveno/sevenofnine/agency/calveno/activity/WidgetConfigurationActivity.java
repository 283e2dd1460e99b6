/*
 * Configures a newly placed home-screen weather widget: the user picks a city from a local Realm
 * search or follows the device location, and picks one of three backgrounds. onCreate reads the
 * widget id from the launch intent, builds the views, and starts a location client that keeps the
 * nearest known city current while the screen is visible. The done menu item stores the background
 * under a per-widget preference key and appends a widget-to-city entry to a JSON list. It then
 * returns RESULT_OK and broadcasts an update to the matching widget provider class. Location
 * permission is re-checked in onResume and in restored state, so that a user who comes back from
 * system settings lands in current-location mode.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.adapter.AddCityCallback;
import calveno.sevenofnine.agency.calveno.adapter.LocationSearchAdapter;
import calveno.sevenofnine.agency.calveno.helper.BounceInterpolator;
import calveno.sevenofnine.agency.calveno.helper.InitialCitiesAsyncTask;
import calveno.sevenofnine.agency.calveno.helper.LocationPermissionHelper;
import calveno.sevenofnine.agency.calveno.model.AddAditionalCitiesService;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.widget.BigWidgetProvider;
import calveno.sevenofnine.agency.calveno.widget.SmallWidgetProvider;
import calveno.sevenofnine.agency.calveno.widget.SmallWidgetProvider2x1;
import calveno.sevenofnine.agency.calveno.widget.SmallWidgetProvider5x1;
import calveno.sevenofnine.agency.calveno.widget.WidgetProvider5x2;

import io.realm.Realm;
import io.realm.Sort;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigurationActivity extends BaseActivity implements AddCityCallback, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Stored as the cityId of a widget that follows the device location instead of a fixed city;
     * saveCity writes it as the string "-101".
     */
    public static int CURRENT_LOCATION = -101;
    /**
     * City the widget is saved with; set by addCity or, in current-location mode, by
     * addClosestLocation (possibly null there).
     */
    private City selecteCity;
    private FrameLayout searchFrame;
    private RelativeLayout cityLayout;
    private Realm realm;
    private TextView currentLocationText;
    private TextView location_name;
    private TextView closestCityName;
    private RecyclerView recyclerViewSearch;
    private LinearLayout noResultsLayout;
    private LocationSearchAdapter mAdapterSearch;
    private EditText search;
    private City closestCity;
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Toolbar toolbar;
    private SwitchCompat currentCitySwitch;
    private ImageView fakeBackground;
    private TextView selectedCityText;
    private ImageView iconPin;
    private ImageView check1;
    private ImageView check2;
    private ImageView check3;
    /**
     * Background code saved per widget: 1 from button1 (transparent previews), 0 from button2
     * (white), 2 from button3 (black); setGui starts it at 1.
     */
    private int selectedBackground;
    /**
     * True while the widget follows the device location; flipped only by toggleCurrentLocation and
     * cleared by tapping the selected-city container.
     */
    private boolean currentLocation;
    private LinearLayout currentCityContainer;
    private MenuItem currentLocationMenuIcon;
    private MenuItem doneMenuIcon;
    private Animation anim;
    private LinearLayout button1;
    private LinearLayout button2;
    private LinearLayout button3;
    protected ImageView widgetPreviewImage;

    /**
     * Bundle key under which isWaitingPermission survives recreation of the activity.
     */
    private String LOCATION_WAITING_PERMISSION = "waiting_permission";
    /**
     * Set when the user is sent toward system permission settings; onResume and
     * onRestoreInstanceState read it once, then clear it.
     */
    private boolean isWaitingPermission = false;

    /**
     * Widget type code that picks the preview drawable: 0 or 3 use the 4x1 images, 2 or 4 the 4x2
     * images, anything else the 2x1 images; this class returns 0.
     */
    public int getWidgetType() {
        return 0;
    }

    /**
     * Id of the widget being configured, from the launch intent; every saved key, result and
     * update broadcast is tied to it.
     */
    private int mAppWidgetId;
    /**
     * Permission helper used in background-permission mode; its hasBackgroundPermission gates the
     * switch into current-location mode.
     */
    private LocationPermissionHelper locationHelper = new LocationPermissionHelper(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationRequest = Util.createLocationRequest();
        setContentView(R.layout.activity_widget_configuration);
        // Marking the result cancelled first means any exit before createWidget, including the
        // finish in initializeAppWidget, tells the launcher not to add the widget.
        setResult(RESULT_CANCELED);
        initializeAppWidget();
        setToolbar();
        // Seed with the last stored fix so the nearest city can be shown before the location
        // client delivers one.
        mLastLocation = Preferences.getLastLocation();
        // Opened here before init, because the search watcher and setClosestLocationName query
        // this instance; onDestroy closes it.
        realm = Realm.getDefaultInstance();
        xiaomiPermission();
        // init must run before setGui, which writes into fakeBackground and widgetPreviewImage
        // found by init.
        init();
        setGui();
        createGoogleAPiClient();
        sendGemiusEvent();
    }

    /**
     * Sends one full page-view audience event for this screen each time it is created.
     */
    private void sendGemiusEvent() {
        final AudienceEvent audienceEvent = new AudienceEvent(this);
        audienceEvent.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);

        audienceEvent.sendEvent();
    }

    /**
     * Puts the current wallpaper behind the preview, so the widget is shown as it will look on the
     * home screen. It then selects the transparent preview and background code 1, the same as
     * tapping button1.
     */
    private void setGui() {

        // set fake background
        try {
            // Reading the wallpaper may throw, for example without the needed permission; the
            // catch falls back to a plain gray background.
            Drawable wallpaperDrawable = WallpaperManager.getInstance(this).getDrawable();
            fakeBackground.setImageDrawable(wallpaperDrawable);
        } catch (Exception ex) {
            fakeBackground.setBackgroundColor(getResources().getColor(R.color.text_color_gray));
        }

        // set preview image
        if (getWidgetType() == 0 || getWidgetType() == 3) {
            widgetPreviewImage.setImageResource(R.drawable.transparency_4_x_1_slice);
        } else if (getWidgetType() == 2 || getWidgetType() == 4) {
            widgetPreviewImage.setImageResource(R.drawable.transparency_4_x_2_slice);
        } else {
            widgetPreviewImage.setImageResource(R.drawable.transparent_2_x_1_slice);
        }
        selectedBackground = 1;
    }

    /**
     * Looks up the stored city nearest to the last saved location and shows its name, or "-" when
     * none is found. The result is also kept in closestCity for addClosestLocation.
     */
    private void setClosestLocationName() {
        // Reads the location from Preferences rather than mLastLocation; callers store each new
        // fix in Preferences before calling this.
        closestCity = City.findClosestTo(realm, Preferences.getLastLocation());
        if (closestCity == null) {
            closestCityName.setText("-");
        } else {
            closestCityName.setText(closestCity.getName());
        }
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Toggles the soft keyboard with a forced show, used when the search field is reopened for
     * editing.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }


    /**
     * Builds the location client once; connection happens in onStart and ends in onStop, so it
     * follows the visible part of the lifecycle.
     */
    private void createGoogleAPiClient() {
        if (mGoogleApiClient != null) {
            return;
        }
        GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
        googleApiClientBuilder.addConnectionCallbacks(this);
        googleApiClientBuilder.addApi(LocationServices.API);
        mGoogleApiClient = googleApiClientBuilder.build();
    }

    @Override
    protected void onStart() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    protected void onStop() {
        // Updates can only be removed through a connected client, so they are removed before
        // disconnecting; any error from the removal is ignored.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } catch (Exception ex) {}
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * On devices whose manufacturer string matches, and only the first time Preferences allows,
     * shows a dialog that can open that vendor's autostart settings screen. That screen is where
     * background data fetching for the widget is enabled.
     */
    private void xiaomiPermission() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.equalsIgnoreCase("xiaomi") && Preferences.xiaomiFirstTime()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pozadinsko dohvaćanje podataka");
            builder.setMessage("Da bi widget ispravno dohvaćao podatke na Xiaomi uređajima, potrebno je omogućiti pozadinski rad HRT Meteo aplikacije u postavkama uređaja.");
            builder.setPositiveButton("Postavke", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        // Explicit component of a vendor settings screen; if it is not present,
                        // startActivity throws and the catch only logs it.
                        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Zatvori", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    /**
     * Takes the widget id from the EXTRA_APPWIDGET_ID extra; with no extras or no id it stays
     * INVALID_APPWIDGET_ID and the activity finishes, leaving the cancelled result.
     */
    private void initializeAppWidget() {
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Ensures the city table has data: an empty table is populated from the initial set. Any count
     * under 2000 also starts the service that adds more cities.
     */
    private void fillInInitialData() {
        // Uses its own Realm instance and closes it before the service starts.
        Realm realmInstance = Realm.getDefaultInstance();
        long count = realmInstance.where(City.class).count();
        if (count == 0)
            InitialCitiesAsyncTask.populateCities();
        realmInstance.close();

        if (count < 2000) {
            AddAditionalCitiesService.startIt(this);
        }
    }

    /**
     * Search has no separate query step: results come from the text watcher as the user types, so
     * the IME search action only drops focus and hides the keyboard.
     */
    private void performSearch() {
        search.clearFocus();
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(search.getWindowToken(), 0);

    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }


    /**
     * Binds the views and wires the listeners. The search field feeds the Realm query, the three
     * background buttons and the selected-city container go to onClick, and the search adapter
     * calls back into addCity.
     */
    public void init() {
        check1 = findViewById(R.id.icon_check_1);
        check2 = findViewById(R.id.icon_check_2);
        check3 = findViewById(R.id.icon_check_3);
        selectedCityText = findViewById(R.id.selected_city);
        iconPin = findViewById(R.id.icon_pin);
        currentCityContainer = findViewById(R.id.current_city_container);
        currentCityContainer.setOnClickListener(this);
        currentLocationText = findViewById(R.id.current_location_text);
        closestCityName = findViewById(R.id.closestCityName);
        closestCityName.setText(getString(R.string.trenutna_lokacija));
        fakeBackground = findViewById(R.id.fakeBackground);
        location_name = findViewById(R.id.location_name);
        cityLayout = findViewById(R.id.city);
        recyclerViewSearch = findViewById(R.id.recycler_view_search);
        mAdapterSearch = new LocationSearchAdapter(this);
        // The city search leaves out the adapter's European city list.
        mAdapterSearch.setShowEuroCities(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerViewSearch.setLayoutManager(layoutManager);
        recyclerViewSearch.setAdapter(mAdapterSearch);
        widgetPreviewImage = findViewById(R.id.widget_image);

        button1 = (LinearLayout) findViewById(R.id.button1);
        button2 = (LinearLayout) findViewById(R.id.button2);
        button3 = (LinearLayout) findViewById(R.id.button3);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);

        noResultsLayout = findViewById(R.id.no_results);
        searchFrame = findViewById(R.id.search_frame);
        search = findViewById(R.id.search);
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The results frame shows only from two characters on; the adapter still gets a
                // query for a single character.
                searchFrame.setVisibility(s.length() > 1 ? View.VISIBLE : View.INVISIBLE);
                String lowCaseText = s.toString().toLowerCase();
                // Case-insensitive prefix match on either the normalized or the lowercased name,
                // ordered by id. For example, typing "Za" queries "za" against both fields.
                mAdapterSearch.setSearchList(realm.where(City.class).beginGroup().beginsWith("nameNormalized", lowCaseText).or().beginsWith("nameLowercased", lowCaseText).endGroup().findAll().sort("id", Sort.ASCENDING));
                // The no-results view is updated only while two or more characters are typed,
                // matching when the frame is visible.
                if (s.length() > 1) {
                    noResultsLayout.setVisibility(mAdapterSearch.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Invoked through AddCityCallback, which this activity hands to LocationSearchAdapter, when a
     * search result is chosen. It swaps the search field for the selected-city label, stores the
     * city and enables done.
     */
    @Override
    public void addCity(City city) {
        search.setText(city.getName());
        searchFrame.setVisibility(View.INVISIBLE);
        selectedCityText.setText(city.getName());
        selectedCityText.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
        // A city picked from search is not the current location, so the current-location label is
        // hidden while the pin stays visible.
        currentLocationText.setVisibility(View.GONE);
        iconPin.setVisibility(View.VISIBLE);
        currentCityContainer.setVisibility(View.VISIBLE);
        selecteCity = city;
        doneMenuIcon.setEnabled(true);
        hideKeyboard();
    }

    /**
     * Finishes configuration: saves the background under "widget_background_<id>", returns
     * RESULT_OK with the widget id, and records the widget's city. It then asks the provider to
     * redraw and closes the screen.
     */
    private void createWidget() {

        Preferences.setInt("widget_background_" + mAppWidgetId, selectedBackground);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        resultValue.putExtra("widget_background", selectedBackground);

        setResult(RESULT_OK, resultValue);

        try {
            // In current-location mode the sentinel is saved even if a nearest city was found, so
            // the widget keeps following the device instead of that city.
            saveCity(currentLocation ? CURRENT_LOCATION : selecteCity.getId(), mAppWidgetId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // In current-location mode no city may be known yet.
        requestUpdate(mAppWidgetId, selecteCity != null ? selecteCity.getName() : "current");
        finish();
    }

    /**
     * Picks the provider class from the class name the launcher stored for this widget, then sends
     * that provider an APPWIDGET_UPDATE for just this id and logs an analytics event with a size
     * label.
     */
    private void requestUpdate(int widgetId, String cityName) {
        Class clazz;
        String size;

        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId);
        String s = appWidgetInfo.provider.getClassName();

        // Each suffix is full, so the endsWith tests cannot match one another; for example,
        // "SmallWidgetProvider2x1" does not end in "SmallWidgetProvider". Any other class falls
        // back to BigWidgetProvider with size "big".
        if (s.endsWith("SmallWidgetProvider")) {
            clazz = SmallWidgetProvider.class;
            size = "small";
        } else if (s.endsWith("SmallWidgetProvider2x1")) {
            clazz = SmallWidgetProvider2x1.class;
            size = "small2x1";
        } else if (s.endsWith("SmallWidgetProvider5x1")) {
            clazz = SmallWidgetProvider5x1.class;
            size = "small5x1";
        } else if (s.endsWith("WidgetProvider5x2")) {
            clazz = WidgetProvider5x2.class;
            size = "big5x2";
        } else {
            clazz = BigWidgetProvider.class;
            size = "big";
        }

        // Explicit intent to that provider class, so only its widgets receive this update, and the
        // ids array narrows it to the new widget.
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, clazz);
        i.putExtra("widget_background", selectedBackground);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
        sendBroadcast(i);

        Util.event("WidgetAdded", size, "widget-1", "cityName", cityName);
    }

    public void searchClear(View v) {
        search.setText("");
    }


    /**
     * Appends {"widgetId", "cityId"} to the "widgetCity" array kept as one preference string,
     * starting from an empty array when nothing is stored. For example, widget 42 with city 7
     * gives {"widgetCity":[{"widgetId":42,"cityId":"7"}]}.
     */
    public void saveCity(int cityID, int widgetId) throws JSONException {
        String jsonString = Preferences.getString("widgetCity", "{\"widgetCity\": []}");
        JSONObject jsonObj = new JSONObject(jsonString);
        JSONArray jsonArrCity = (JSONArray) jsonObj.get("widgetCity");

        JSONObject jsonObjCity = new JSONObject();
        jsonObjCity.put("widgetId", widgetId);
        // The city id is stored as a string, so the sentinel becomes "-101".
        jsonObjCity.put("cityId", Integer.toString(cityID));

        // New entries are appended without removing older ones that have the same widgetId.
        jsonArrCity.put(jsonObjCity);

        Preferences.setString("widgetCity", jsonObj.toString());
    }

    /**
     * Shortcut that saves the widget as a current-location widget and finishes. Unlike
     * createWidget, it neither stores a background preference nor adds the background extra.
     */
    public void currentLocationClick() {

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);

        try {
            saveCity(CURRENT_LOCATION, mAppWidgetId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestUpdate(mAppWidgetId, "current");
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_config_menu, menu);
        currentLocationMenuIcon = menu.findItem(R.id.current_location);
        doneMenuIcon = menu.findItem(R.id.done);
        // The screen restored on return from settings switches to the current location before
        // its menu exists; the menu shows that switch once it is built.
        if (currentLocation) {
            currentLocationMenuIcon.setIcon(R.drawable.ic_mylocation_on);
            doneMenuIcon.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.current_location:
                // Permission is required only when switching into current-location mode; switching
                // back out always toggles directly.
                if (!locationHelper.hasBackgroundPermission() && !currentLocation) {
                    requestPermission();
                } else {
                    toggleCurrentLocation();
                }
                return true;
            // Done simply commits the current choices through createWidget.
            case R.id.done:
                createWidget();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Single place that flips current-location mode and keeps the menu icon and the city views in
     * step with it. The icon update is skipped when the menu does not exist yet.
     */
    private void toggleCurrentLocation() {
        currentLocation = !currentLocation;
        if (currentLocationMenuIcon != null) {
            currentLocationMenuIcon.setIcon(currentLocation ? R.drawable.ic_mylocation_on : R.drawable.ic_mylocation);
        }
        if (currentLocation) {
            addClosestLocation();
        } else {
            removeClosestLocation();
        }
    }


    private void requestPermission() {
        locationHelper.checkLocationPermission(this, true, new LocationPermissionHelper.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Called with a null bundle to read a location right after the grant, since the
                // client may have connected before permission existed.
                onConnected(null);
                toggleCurrentLocation();
            }

            @Override
            public void onPermissionDenied() {
                showPermissionBlocked();
            }

            // With the permission permanently refused, the user is offered system settings; the
            // flag makes onResume finish the switch when they come back with permission.
            @Override
            public void onPermissionBlocked() {
                isWaitingPermission = true;
                locationHelper.showGoToSettingsDialog(WidgetConfigurationActivity.this, new LocationPermissionHelper.OnGoToAppPermissionListener() {
                    @Override
                    public void goToPermissions() {
                        isWaitingPermission = true;
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOCATION_WAITING_PERMISSION, isWaitingPermission);
    }

    /**
     * If the activity was recreated while the user was in settings, the saved flag is read back
     * and the switch completes once the permission is now present.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isWaitingPermission = savedInstanceState.getBoolean(LOCATION_WAITING_PERMISSION, false);
        if (isWaitingPermission && locationHelper.hasBackgroundPermission()) {
            toggleCurrentLocation();
        }
        // Cleared in every case, so onResume does not toggle a second time and undo the switch.
        isWaitingPermission = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but acts only after a trip to settings that ended with the
        // permission granted.
        if (isWaitingPermission && locationHelper.hasBackgroundPermission()) {
            toggleCurrentLocation();
        }
        isWaitingPermission = false;
    }

    private void showPermissionBlocked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location);
        builder.setMessage(R.string.widget_configuration_location_denied_message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Shows the nearest city as the selection, with the current-location label, and enables done.
     * done is null-checked because this can run before the menu is built.
     */
    private void addClosestLocation() {
        setClosestLocationName();
        currentCityContainer.setVisibility(View.VISIBLE);
        selectedCityText.setText(closestCityName.getText());
        selectedCityText.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
        currentLocationText.setVisibility(View.VISIBLE);
        iconPin.setVisibility(View.VISIBLE);
        if (doneMenuIcon != null) {
            doneMenuIcon.setEnabled(true);
        }
        // closestCity may be null when no nearby city is found; the label then shows "-".
        selecteCity = closestCity;
        hideKeyboard();
    }

    /**
     * Returns to city search: clears the text, hides the selection views and disables done until a
     * city is picked again.
     */
    private void removeClosestLocation() {
        search.setVisibility(View.VISIBLE);
        search.setText("");
        selectedCityText.setVisibility(View.INVISIBLE);
        currentLocationText.setVisibility(View.INVISIBLE);
        iconPin.setVisibility(View.INVISIBLE);
        doneMenuIcon.setEnabled(false);
        currentCityContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * The three buttons each set a background code, a preview image and a single visible check
     * mark, with a bounce-in. The container tap reopens the search field for editing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                if (getWidgetType() == 0 || getWidgetType() == 3) {
                    widgetPreviewImage.setImageResource(R.drawable.transparency_4_x_1_slice);
                } else if (getWidgetType() == 2 || getWidgetType() == 4) {
                    widgetPreviewImage.setImageResource(R.drawable.transparency_4_x_2_slice);
                } else {
                    widgetPreviewImage.setImageResource(R.drawable.transparent_2_x_1_slice);
                }
                selectedBackground = 1;
                check1.setVisibility(View.VISIBLE);
                check2.setVisibility(View.GONE);
                check3.setVisibility(View.GONE);
                scaleView(check1, 0.5f, 1f);
                break;
            case R.id.button2:
                if (getWidgetType() == 0 || getWidgetType() == 3) {
                    widgetPreviewImage.setImageResource(R.drawable.transparency_white_4_x_1);
                } else if (getWidgetType() == 2 || getWidgetType() == 4) {
                    widgetPreviewImage.setImageResource(R.drawable.transparency_white_4_x_2);
                } else {
                    widgetPreviewImage.setImageResource(R.drawable.transparency_white_2_x_1);
                }
                selectedBackground = 0;
                check1.setVisibility(View.GONE);
                check2.setVisibility(View.VISIBLE);
                check3.setVisibility(View.GONE);
                scaleView(check2, 0.5f, 1f);
                break;
            case R.id.button3:
                if (getWidgetType() == 0 || getWidgetType() == 3) {
                    widgetPreviewImage.setImageResource(R.drawable.transparency_black_4_x_1);
                } else if (getWidgetType() == 2 || getWidgetType() == 4) {
                    widgetPreviewImage.setImageResource(R.drawable.transparency_black_4_x_2);
                } else {
                    widgetPreviewImage.setImageResource(R.drawable.transparency_black_2_x_1);
                }
                selectedBackground = 2;
                check1.setVisibility(View.GONE);
                check2.setVisibility(View.GONE);
                check3.setVisibility(View.VISIBLE);
                scaleView(check3, 0.4f, 1f);
                break;
            // Leaves current-location mode and puts the shown city name back into the search
            // field, which reruns the query through the text watcher.
            case R.id.current_city_container:
                currentLocationText.setVisibility(View.GONE);
                selectedCityText.setVisibility(View.GONE);
                search.setVisibility(View.VISIBLE);
                search.setText(selectedCityText.getText());
                iconPin.setVisibility(View.GONE);
                currentLocation = false;
                // Rebuilds the menu so onCreateOptionsMenu no longer applies the current-location
                // icon now that currentLocation is false.
                invalidateOptionsMenu();
                search.requestFocus();
                // Cursor goes to the end of the prefilled name, so typing continues after it.
                search.setSelection(search.getText().length());
                showKeyboard();
                search.requestFocus();
                break;
        }
    }

    /**
     * Scales the view in about its centre, for example from 0.5 to full size over 300 ms with a
     * bounce curve. Any earlier animation is cancelled first, so quick taps do not stack.
     */
    public void scaleView(View v, float startScaleParam, float endScaleParam) {
        if (anim != null) {
            anim.cancel();
        }
        anim = new ScaleAnimation(
                startScaleParam,
                endScaleParam,
                startScaleParam,
                endScaleParam,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        anim.setFillAfter(false);
        anim.setDuration(300);
        anim.setInterpolator(new BounceInterpolator(0.2, 5));
        v.startAnimation(anim);
    }

    /**
     * Stores a last known fix, if any, and refreshes the nearest city, then asks for ongoing
     * updates. Errors while reading the location are ignored and leave loc null.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Location loc = null;
        try {
            loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (Exception ignored) {}

        if (loc != null) {
            mLastLocation = loc;
            Preferences.setLastLocation(mLastLocation);
            setClosestLocationName();
        }
        // Requested even when no fix exists yet, so the nearest city fills in once the first
        // update arrives.
        startLocationUpdates();
    }


    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Requests updates only on a connected client; failures such as missing permission are
     * swallowed, so the screen keeps the last stored location.
     */
    protected void startLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Each fix is saved to Preferences before setClosestLocationName reads it back from there;
     * null fixes are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        mLastLocation = location;
        Preferences.setLastLocation(mLastLocation);
        setClosestLocationName();
    }
}
