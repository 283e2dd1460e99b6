/*
 * Lists traffic categories for one parent level, read from a Realm query filtered by parentId and
 * the current language. The adapter holds a detached copy of the results; a change listener on the
 * live results replaces that copy whenever the stored data changes. Swipe-to-refresh asks
 * ApiManager for fresh data, and onSuccess writes it into Realm, which in turn fires the change
 * listener. Tapping an entry with children opens another TrafficActivity one level deeper; a leaf
 * opens TrafficCategoryActivity. onDestroy detaches the listeners and closes the Realm instance
 * opened in onCreate.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.adapter.TrafficAdapter;
import calveno.sevenofnine.agency.calveno.api.ApiManager;
import calveno.sevenofnine.agency.calveno.model.hak.Traffic;
import calveno.sevenofnine.agency.calveno.model.hak.TrafficRealm;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;

public class TrafficActivity extends BaseActivity implements TrafficAdapter.ClickCallback, SwipeRefreshLayout.OnRefreshListener, ApiManager.TrafficCallback, RealmChangeListener<RealmResults<TrafficRealm>> {

    private RecyclerView recyclerView;
    private TrafficAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private Realm realm;
    private RealmResults<TrafficRealm> trafficRealm;

    private Toolbar toolbar;
    /**
     * -1 marks the top level; newActivity without arguments leaves the extra absent, so the query
     * matches rows whose parentId is -1.
     */
    private long parentId = -1;
    private String titleText;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic);
        setToolbar();
        realm = Realm.getDefaultInstance();
        parentId = getIntent().getLongExtra("parentId", -1);
        titleText = getIntent().getStringExtra("title");
        // Sub-level screens report the category they show; the top-level screen has neither extra
        // and sends nothing.
        if (parentId != -1 && titleText != null) {
            Util.event("HAK Traffic Info", "Traffic Info", "traffic-2", "TrafficCategory", titleText);
        }
        RealmQuery<TrafficRealm> query = realm.where(TrafficRealm.class);
        query.equalTo("parentId", parentId);
        query.equalTo("lang", Preferences.language());
        // Live results: Realm keeps them up to date, and click uses them to look up the tapped
        // row.
        trafficRealm = query.findAll();
        init();
        // Registered after init so the adapter already exists when the first change arrives.
        trafficRealm.addChangeListener(this);
        sendGemiusEvent();
    }

    private void sendGemiusEvent() {
        AudienceEvent audienceEvent = new AudienceEvent(this);
        audienceEvent.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        audienceEvent.sendEvent();
    }

    @Override
    public void finish() {
        sendGemiusEvent();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed before the Realm closes; realm is then set to null, which onChange
        // checks.
        trafficRealm.removeAllChangeListeners();
        swipeRefreshLayout.setOnRefreshListener(null);
        if (realm != null && !realm.isClosed()) {
            realm.close();
            realm = null;
        }
    }

    private void init() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter gets a detached copy, so it never reads Realm objects directly; onChange
        // supplies a new copy after each update.
        adapter = new TrafficAdapter(this, this, realm.copyFromRealm(trafficRealm));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        if (titleText != null) {
            // Only set when the intent carried a title; the top level keeps the layout's default
            // title.
            setTitle(titleText);
        }
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setTitle(String title) {
        this.title.setText(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
            return true;
        }
        // Clear-top brings back an existing MainActivity and closes every screen stacked above it,
        // such as a chain of nested traffic levels.
        if (id == R.id.close) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void click(int position) {
        // The position indexes the live results, which keep the same order as the copy the adapter
        // shows. Example: a row with children opens this screen again with its category id as the
        // new parentId.
        if (trafficRealm.get(position).hasChild()) {
            newActivity(TrafficActivity.this, trafficRealm.get(position).getCategoryID(), trafficRealm.get(position).getShortLabel());
        } else {
            TrafficCategoryActivity.newActivity(TrafficActivity.this, trafficRealm.get(position).getCategoryID(), trafficRealm.get(position).getShortLabel());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
    }

    public static void newActivity(Activity activity, long parentId, String title) {
        Intent intent = new Intent(activity, TrafficActivity.class);
        intent.putExtra("parentId", parentId);
        intent.putExtra("title", title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webcams, menu);
        return true;
    }

    public static void newActivity(Activity activity) {
        Intent intent = new Intent(activity, TrafficActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }


    @Override
    public void onRefresh() {
        // Refreshes every category for the current language, not only this level; the result
        // arrives in onSuccess or onFailure.
        ApiManager.getInstance().getTraffic(this, Preferences.language());
    }

    @Override
    public void onSuccess(ArrayList<Traffic> categoriesList, String timestamp) {
        // Saving fires the change listener on trafficRealm, and that is what updates the list;
        // this method only stops the spinner.
        TrafficRealm.saveIntoRealm(realm, categoriesList, timestamp);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onFailure(String message) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onChange(RealmResults<TrafficRealm> trafficRealms) {
        // Skipped when the Realm was already closed in onDestroy, because copyFromRealm needs an
        // open instance.
        if (trafficRealms != null && realm != null) {
            adapter.updateData(realm.copyFromRealm(trafficRealms));
        }
    }
}
