/*
 * Shows a two-column grid of webcam entries read from Realm. With no "key" extra it lists the root
 * entries for the current language and asks ApiManager for fresh ones, which onSuccess saves. With
 * a key it lists the groups whose parentKey equals that key. Store changes reach onChange, which
 * runs the query again and gives the adapter detached copies. While resumed, a Handler calls run
 * every 5000 ms to refresh images. Tapping a root entry opens this activity again for that entry's
 * key, and tapping a group opens MapsActivity.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.adapter.GridSpacingItemDecoration;
import calveno.sevenofnine.agency.calveno.adapter.WebcamsGroupAdapter;
import calveno.sevenofnine.agency.calveno.adapter.WebcamsRootAdapter;
import calveno.sevenofnine.agency.calveno.api.ApiManager;
import calveno.sevenofnine.agency.calveno.model.hak.WebCamGroupRealm;
import calveno.sevenofnine.agency.calveno.model.hak.WebCamRootRealm;
import calveno.sevenofnine.agency.calveno.model.hak.WebCamsRoot;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class WebcamsListActivity extends BaseActivity implements Runnable, WebcamsRootAdapter.ClickCallback, ApiManager.WebCamsCallback, RealmChangeListener<RealmResults<RealmObject>> {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private WebcamsGroupAdapter webcamsGroupAdapter;
    private RealmResults<WebCamGroupRealm> webCamGroupRealm;
    private RealmResults<WebCamRootRealm> webCamRootRealm;
    private GridLayoutManager lLayout;
    private WebcamsRootAdapter adapter;
    private Realm realm;
    private Handler handler;
    private String key;
    private TextView title;
    private String titleText;
    /**
     * Raw type so it can hold either result type; kept so onDestroy can detach the listener from
     * the same object it was added to.
     */
    private RealmResults shownResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webcams);
        setToolbar();
        // Opened here and closed in onDestroy; updateData checks it for null so a late callback
        // after close does nothing.
        realm = Realm.getDefaultInstance();
        // A null key selects the root level; every later branch (updateData, click, run) checks
        // this same field.
        key = getIntent().getStringExtra("key");
        titleText = getIntent().getStringExtra("title");
        // The analytics event is sent only for a group screen that also got a title.
        if (key != null && titleText != null) {
            Util.event("HAK Traffic Cameras", "Traffic Camera", "camera-2", "RoadName", titleText);
        }
        // Must run before shownResults is chosen, because initListAdapter assigns the result
        // fields; before that both are null.
        init();
        // The first results stay registered (and referenced) for the screen's life; each stored
        // change rebuilds the grid through onChange.
        shownResults = key == null ? webCamRootRealm : webCamGroupRealm;
        shownResults.addChangeListener(this);
        // Only the root level fetches from the network; a group screen shows whatever groups are
        // already stored.
        if (key == null) {
            ApiManager.getInstance().getWebCams(this, Preferences.language());
        }
        sendGemiusEvent();
    }

    /**
     * Called both on create and on finish, so one visit sends two page-view events.
     */
    private void sendGemiusEvent() {
        AudienceEvent event = new AudienceEvent(this);
        event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_IDENTIFIER");
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.sendEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending refresh is removed before the handler is dropped, so run never fires while
        // paused and never reaches a null handler.
        handler.removeCallbacks(this);
        handler = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler = new Handler();
        // The first image refresh comes 5000 ms after each resume, not straight away.
        handler.postDelayed(this, 5000);
    }

    @Override
    public void finish() {
        sendGemiusEvent();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed before the Realm closes so no change callback runs on a closed
        // instance.
        shownResults.removeAllChangeListeners();
        realm.close();
        realm = null;
    }

    /**
     * Runs the same query as initListAdapter and reassigns the result field, so indices used by
     * click match the list the adapter now holds.
     */
    private void updateData() {
        if (realm == null) {
            return;
        }
        if (key == null) {
            RealmQuery<WebCamRootRealm> webCamRootRealmRealmQuery = realm.where(WebCamRootRealm.class);
            webCamRootRealmRealmQuery.equalTo("lang", Preferences.language());
            webCamRootRealmRealmQuery.sort("order", Sort.ASCENDING);
            webCamRootRealm = webCamRootRealmRealmQuery.findAll();
            adapter.updateData(realm.copyFromRealm(webCamRootRealm));
        } else {
            RealmQuery<WebCamGroupRealm> webCamGroupRealmsQuery = realm.where(WebCamGroupRealm.class);
            webCamGroupRealmsQuery.equalTo("parentKey", key);
            webCamGroupRealmsQuery.sort("order", Sort.ASCENDING);

            webCamGroupRealm = webCamGroupRealmsQuery.findAll();

            webcamsGroupAdapter.updateData(realm.copyFromRealm(webCamGroupRealm));
        }
    }

    /**
     * Builds only one of the two adapters, chosen by key; run and click check key the same way so
     * they never touch the null one.
     */
    private void initListAdapter() {
        if (key == null) {
            RealmQuery<WebCamRootRealm> webCamRootRealmRealmQuery = realm.where(WebCamRootRealm.class);
            webCamRootRealmRealmQuery.equalTo("lang", Preferences.language());
            webCamRootRealmRealmQuery.sort("order", Sort.ASCENDING);
            webCamRootRealm = webCamRootRealmRealmQuery.findAll();
            adapter = new WebcamsRootAdapter(this, WebcamsListActivity.this, realm.copyFromRealm(webCamRootRealm));
            recyclerView.setAdapter(adapter);
        } else {
            RealmQuery<WebCamGroupRealm> webCamGroupRealmsQuery = realm.where(WebCamGroupRealm.class);
            webCamGroupRealmsQuery.equalTo("parentKey", key);
            webCamGroupRealmsQuery.sort("order", Sort.ASCENDING);

            webCamGroupRealm = webCamGroupRealmsQuery.findAll();

            webcamsGroupAdapter = new WebcamsGroupAdapter(this, WebcamsListActivity.this, realm.copyFromRealm(webCamGroupRealm));
            recyclerView.setAdapter(webcamsGroupAdapter);
        }
    }

    private void init() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        initListAdapter();
        // The two columns here must match the spanCount of 2 given to GridSpacingItemDecoration,
        // or the offsets go to the wrong columns.
        lLayout = new GridLayoutManager(WebcamsListActivity.this, 2);
        int spacingInPixels = (int) getResources().getDimension(R.dimen.camera_list_margin);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacingInPixels, true));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(lLayout);
        if (titleText != null) {
            setTitle(titleText);
        }
    }

    private void setToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setTitle(String text){
        title.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            // Plays the reverse of the slide used in newActivity.
            overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
            return true;
        }else if(id == R.id.close){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP returns to a MainActivity already in the task and closes the screens above
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webcams, menu);
        return true;
    }

    @Override
    public void click(int position) {
        // The position indexes the managed results, which hold the same query and order as the
        // adapter's copied list.
        if (key == null) {
            newActivity(this, webCamRootRealm.get(position).getKey(), webCamRootRealm.get(position).getName());
        } else {
            MapsActivity.newActivity(this, webCamGroupRealm.get(position), titleText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
    }

    /**
     * Opens the group level for one root entry; the title becomes the toolbar text.
     */
    public static void newActivity(Activity activity, String key, String title) {
        Intent intent = new Intent(activity, WebcamsListActivity.class);
        intent.putExtra("key", key);
        intent.putExtra("title", title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }

    /**
     * Opens the root level; no extras, so key stays null.
     */
    public static void newActivity(Activity activity) {
        Intent intent = new Intent(activity, WebcamsListActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }

    @Override
    public void onSuccess(ArrayList<WebCamsRoot> webCamsRoots, String webcamsLanguage) {
        // Nothing is redrawn here; the grid updates through onChange once the stored root entries
        // change.
        WebCamRootRealm.saveIntoRealm(realm, webCamsRoots, webcamsLanguage);
    }

    @Override
    public void onFailure(String message) {
        // A null message shows no toast; any other failure shows the no-connection text when
        // offline and the server-error text otherwise.
        if(message == null){
            return;
        }
        if(!Util.isNetworkOn()){
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void run() {
        if (key == null) {
            adapter.updateImages();
        } else {
            webcamsGroupAdapter.updateImages();
        }
        // Reposting itself keeps the 5000 ms cycle going until onPause removes it.
        handler.postDelayed(this, 5000);
    }

    @Override
    public void onChange(RealmResults<RealmObject> realmObjects) {
        updateData();
    }
}
