/*
 * Manages the user's saved, ordered list of cities, which are Realm City rows with tag true sorted
 * by position. The user can search every city to add one, drag rows to reorder them, and switch on
 * a label that shows the city closest to the device. A snapshot taken in init is compared with the
 * adapter's list in hasChanges. When they differ, the list is written back to Realm in one
 * transaction, from onStop or when the activity returns its result. A fused-location client
 * connects in onStart and stops in onStop; each fix is stored in Preferences and refreshes the
 * closest-city label. The result code packs a change flag in the low bit and a chosen city id in
 * the bits above 8.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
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
import calveno.sevenofnine.agency.calveno.adapter.LocationAdapter;
import calveno.sevenofnine.agency.calveno.adapter.LocationSearchAdapter;
import calveno.sevenofnine.agency.calveno.helper.LocationPermissionHelper;
import calveno.sevenofnine.agency.calveno.helper.OnStartDragListener;
import calveno.sevenofnine.agency.calveno.helper.SimpleItemTouchHelperCallback;
import calveno.sevenofnine.agency.calveno.model.City;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class LocationsActivity extends BaseActivity implements AddCityCallback, OnStartDragListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener, CompoundButton.OnCheckedChangeListener, LocationPermissionHelper.OnPermissionListener {

    /**
     * This is the request code for startActivityForResult in newActivity. The caller can match its
     * result on this value.
     */
    private static final int REQUEST_CODE = 10;

    private Realm realm;
    private SwitchCompat currentCitySwitch;
    private RealmResults<City> locationList;
    private Toolbar toolbar;
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView recyclerView, recyclerViewSearch;
    private LocationAdapter mAdapter;
    private LocationSearchAdapter mAdapterSearch;
    private EditText search;
    /**
     * A copy of the saved cities in their order when the screen opened. hasChanges compares the
     * adapter's list with it to find cities that were added, removed or moved.
     */
    private ArrayList<City> sortList;
    private LinearLayout noResultsLayout;
    /**
     * Holds the closest-city setting as it was at creation. If the current setting differs,
     * hasChanges counts it as a change.
     */
    private boolean initialClosestToggle;
    private TextView closestCityName;
    private String TAG = "LocationsActivity";
    private String LOCATION_WAITING_PERMISSION = "waiting_permission";
    /**
     * Set when the user leaves for the app settings from the blocked-permission dialog. onResume
     * and onRestoreInstanceState read it once and then clear it.
     */
    private boolean isWaitingPermission = false;

    //Location
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private FrameLayout searchFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);
        setToolbar();
        createGoogleAPiClient();
        mLastLocation = Preferences.getLastLocation();

        realm = Realm.getDefaultInstance();
        mLocationRequest = Util.createLocationRequest();
        // This is read before the switch can change it, so it is the baseline that hasChanges
        // compares against.
        initialClosestToggle = Preferences.showClosestCity();

        // Load previously saved items, if they exist
        RealmQuery<City> rq = realm.where(City.class);
        rq.equalTo("tag", true);
        // Loads the user's list: only cities tagged true, ordered by their stored position.
        locationList = rq.findAll().sort("position", Sort.ASCENDING);


        // init must run first because it looks up closestCityName, which setClosestLocationName
        // writes to.
        init();
        setClosestLocationName();

        sendGemiusEvent();
    } 

    private void sendGemiusEvent(){
        AudienceEvent event = new AudienceEvent(this);
        event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.sendEvent();
    }

    private void setClosestLocationName(){
        // With the toggle off the label keeps the generic current-location text.
        if (!Preferences.showClosestCity()) {
            closestCityName.setText(getString(R.string.trenutna_lokacija));
            return;
        }
        // Uses the last location stored in Preferences rather than mLastLocation. A null result,
        // for example when no city matches, shows "-".
        City closest = City.findClosestTo(realm, Preferences.getLastLocation());
        if (closest == null) {
            closestCityName.setText("-");
        }else {
            closestCityName.setText(closest.getName());
        }
    }

    private void createGoogleAPiClient()
    {
        // The guard keeps a single client if this method is called more than once.
        if (mGoogleApiClient != null) {
            return;
        }

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addApi(LocationServices.API);
        mGoogleApiClient = builder.build();
    }

    //Lifecycle

    @Override
    protected void onStart() {
        if(mGoogleApiClient != null) {
            // The connection result arrives later through onConnected, which reads the location
            // and asks for updates.
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                // Removing updates can throw, for example if they were never requested. The
                // exception is swallowed so that disconnect still runs.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }catch (Exception e) {
                // ignored
            }
            mGoogleApiClient.disconnect();
        }
        // Calling hasChanges here saves any edits to the list when the screen stops, even if the
        // user leaves without pressing back or up.
        hasChanges();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Taking the adapter off the list closes the adapter's Realm as well.
        recyclerView.setAdapter(null);
        realm.close();
    }

    /**
     * Returns true and saves when the sizes differ or any index holds a different id. For example,
     * snapshot ids [3,7] against adapter ids [7,3] differ at index 0. If the list is unchanged, it
     * returns true only when the closest-city setting changed, which needs no Realm write.
     * sortList is never refreshed, so every call compares against the list as it was first loaded.
     */
    private boolean hasChanges(){
        if(sortList.size()>mAdapter.getLocationsList().size()) {
            saveToRealm(true);
            return true;
        } else if (sortList.size()<mAdapter.getLocationsList().size()) {
            saveToRealm(true);
            return true;
        } else {
            for (int i = 0; i < mAdapter.getLocationsList().size(); i++) {
                if (mAdapter.getLocationsList().get(i).getId() != sortList.get(i).getId()) {
                    saveToRealm(true);
                    return true;
                }
            }
        }

        if(initialClosestToggle != Preferences.showClosestCity()){
            return true;
        }

        return false;
    }

    /**
     * All writes happen in one Realm transaction. Snapshot cities no longer in the adapter's list
     * get tag false and position -1. Then each listed city gets tag true and its index as its
     * position: adapter [A,B] stores A at 0 and B at 1.
     */
    private void saveToRealm(boolean reset){
        realm.beginTransaction();

        // Reset old items
        if (reset) {
            for (City old : sortList) {
                if (!mAdapter.getLocationsList().contains(old)) {
                    old.setTag(false);
                    old.setPosition(-1);
                    realm.copyToRealmOrUpdate(old);
                }
            }
        }

        // Update all items and set any new values
        for (int i = 0; i < mAdapter.getLocationsList().size(); i++) {
            City item = mAdapter.getLocationsList().get(i);
            item.setTag(true);
            item.setPosition(i);
            realm.copyToRealmOrUpdate(item);
        }

        realm.commitTransaction();
    }

    private void performSearch()
    {
        search.clearFocus();
        // Hides the soft keyboard that belongs to the search field's window after the field loses
        // focus.
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    private void setToolbar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void init() {

        closestCityName = findViewById(R.id.closestCityName);

        // Copying the elements fixes the membership and order as loaded. locationList holds live
        // results that would follow later Realm writes.
        sortList = new ArrayList<>();
        for (City item : locationList) {
            sortList.add(item);
        }

        recyclerView = findViewById(R.id.recycler_view);

        mAdapter = new LocationAdapter(locationList, this, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

        // New rows fade in over 1000 ms, while removed rows disappear at once.
        itemAnimator.setAddDuration(1000);
        itemAnimator.setRemoveDuration(0);

        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(mAdapter);

        // Rows are dragged and swiped through this helper, and onStartDrag passes the adapter's
        // drag requests to it.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerViewSearch = findViewById(R.id.recycler_view_search);

        mAdapterSearch = new LocationSearchAdapter(this);
        LinearLayoutManager mLayoutManagerSearch = new LinearLayoutManager(getApplicationContext());
        recyclerViewSearch.setLayoutManager(mLayoutManagerSearch);
        recyclerViewSearch.setAdapter(mAdapterSearch);

        currentCitySwitch = findViewById(R.id.currentLocationSwitch);
        // The switch is set before its listener is attached, so this first setChecked does not run
        // onCheckedChanged.
        currentCitySwitch.setChecked(Preferences.showClosestCity());

        currentCitySwitch.setOnCheckedChangeListener(this);

        noResultsLayout = findViewById(R.id.no_results);
        searchFrame = findViewById(R.id.search_frame);

        search = findViewById(R.id.search);
        // The search key only hides the keyboard, because results already update on every text
        // change.
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The result frame shows only from two characters on: "z" hides it and "za" shows
                // it.
                searchFrame.setVisibility(charSequence.length() > 1 ? View.VISIBLE : View.INVISIBLE);

                String term = charSequence.toString().toLowerCase();

                // Lowercases the term and matches it as a prefix of either nameNormalized or
                // nameLowercased, sorted by id. The query runs on every change, even when the
                // frame stays hidden.
                mAdapterSearch.setSearchList(realm.where(City.class).beginGroup().beginsWith("nameNormalized", term).or()
                        .beginsWith("nameLowercased",term).endGroup().findAll().sort("id", Sort.ASCENDING));

                // With fewer than two characters, the no-results view keeps whatever visibility it
                // had before.
                if (charSequence.length() > 1) {
                    noResultsLayout.setVisibility(mAdapterSearch.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public void addCity(City city) {
        // Clearing the text runs onTextChanged with an empty term, which hides the search frame
        // before the city is added.
        search.setText("");
        mAdapter.addCity(city);
    }



    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void searchClear(View view) {
        search.setText("");
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is 0, so no city id is packed and the result carries only the change
        // flag.
        returnResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.nothing_anim, R.anim.midle_to_right);
    }

    // Result code: low bit marks changes, a selected city id is carried in the higher bits
    private void returnResult(int resultCode) {
        Intent resultIntent = new Intent();
        int extraResult = 0;
        // Only positive codes are shifted, so 0 and -1 add nothing. For city id 5, extraResult is
        // 5 << 8 = 1280, and the result is 1281 with changes or 1280 without.
        if (resultCode > 0) {
            extraResult = resultCode << 8;
        }

        // hasChanges also writes list edits to Realm, so they are saved before the result is set.
        if(hasChanges())
            setResult(RESULT_FIRST_USER | extraResult, resultIntent);
        else
            setResult(RESULT_CANCELED | extraResult, resultIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            performSearch();
            // -1 marks a plain up navigation with no chosen city.
            returnResult(-1);
            finish();
            overridePendingTransition(R.anim.nothing_anim, R.anim.midle_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void newActivity(Activity activity){
        Intent intent = new Intent(activity, LocationsActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
        activity.overridePendingTransition( R.anim.right_to_midle, R.anim.nothing_anim );
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Location location = null;
        try {
            // Reading the location can throw, for example without location permission. In that
            // case location stays null and the label is left as it is.
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }catch (Exception e){
            // ignored
        }
        if (location != null) {
            mLastLocation = location;
            Preferences.setLastLocation(location);
            setClosestLocationName();
        }

        // Updates are requested even when there is no last known location.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    protected void startLocationUpdates() {
        // Updates are requested only on a connected client, and any exception from the request is
        // ignored.
        if(mGoogleApiClient!=null &&  mGoogleApiClient.isConnected())
            try{
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
            }catch (Exception e) {
                // ignored
            }

    }

    @Override
    public void onLocationChanged(Location currentLocation) {
        if (currentLocation == null) {
            return;
        }

        mLastLocation = currentLocation;
        Preferences.setLastLocation(currentLocation);
        setClosestLocationName();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        LocationPermissionHelper locationPermissionHelper = new LocationPermissionHelper(false);
        // Switching on without permission starts the permission request and returns without
        // storing the setting. The switch stays on until a helper callback turns it off.
        if (isChecked && !locationPermissionHelper.hasForegroundPermission()) {
            locationPermissionHelper.checkLocationPermission(this,true, this);
            return;
        }

        // The setting is stored first because setClosestLocationName reads it to choose the label.
        Preferences.setShowClosestCity(isChecked);

        if (!isChecked) {
            closestCityName.setText(getString(R.string.trenutna_lokacija));
        } else
            setClosestLocationName();
    }

    public void citySelected(int cityId) {
        // The city id travels in the result code. An id of 0 or less is not packed, because
        // returnResult shifts only positive values.
        returnResult(cityId);
        finish();
        overridePendingTransition(R.anim.nothing_anim, R.anim.midle_to_right);
    }



    @Override
    public void onPermissionGranted() {
        Preferences.setShowClosestCity(true);
        // The client connected before the grant, when the location could not be read: read it
        // and ask for updates now.
        onConnected(null);
    }

    @Override
    public void onPermissionDenied() {
        // If the switch was on, turning it off runs onCheckedChanged(false), which already stores
        // false and resets the label. The next line stores false again.
        currentCitySwitch.setChecked(false);
        Preferences.setShowClosestCity(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationPermissionHelper locationPermissionHelper = new LocationPermissionHelper(false);
        // The user is back from settings. If permission is now granted, setChecked(true) runs
        // onCheckedChanged, which finds the permission and refreshes the label. The flag is
        // cleared either way.
        if (isWaitingPermission &&  locationPermissionHelper.hasForegroundPermission()) {
            currentCitySwitch.setChecked(true);
            Preferences.setShowClosestCity(true);
        }
        isWaitingPermission = false;
    }

    @Override
    public void finish() {
        // Leaving the screen sends a second page-view event.
        sendGemiusEvent();
        super.finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LocationPermissionHelper locationPermissionHelper = new LocationPermissionHelper(false);
        // Restoring runs before onResume. Because the flag is cleared here, onResume sees false
        // after the activity is recreated, and this block does the permission check instead.
        isWaitingPermission = savedInstanceState.getBoolean(LOCATION_WAITING_PERMISSION, false);
        if (isWaitingPermission &&  locationPermissionHelper.hasForegroundPermission()) {
            currentCitySwitch.setChecked(true);
            Preferences.setShowClosestCity(true);
        }
        isWaitingPermission = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved so the settings round trip still counts if the activity is recreated
        // while the user is away.
        outState.putBoolean(LOCATION_WAITING_PERMISSION, isWaitingPermission);
    }

    @Override
    public void onPermissionBlocked() {
        LocationPermissionHelper locationPermissionHelper = new LocationPermissionHelper(false);

        // In the dialog, declining turns the switch off. Choosing settings sets the flag that
        // onResume checks when the user comes back.
        locationPermissionHelper.showGoToSettingsDialog(this, new LocationPermissionHelper.OnGoToAppPermissionListener() {
            @Override
            public void onDenied() {
             currentCitySwitch.setChecked(false);
            }

            @Override
            public void goToPermissions() {
             isWaitingPermission = true;
            }
        });
    }
}
