/*
 * Shows the cameras of one webcam group, received as a parcelable intent extra, as pages of a
 * ViewPager. onCreate queries Realm for the Cams whose parentKey equals the group's key and hands
 * those live results to WebcamsPagerAdapter. The activity itself listens on the results and tells
 * the adapter to refresh whenever Realm reports a change. The Realm instance opened in onCreate
 * belongs to this activity; onDestroy removes the listener before closing it. The toolbar offers
 * up navigation, which leaves with a slide-out animation, and a close item that returns to
 * MainActivity.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.adapter.WebcamsPagerAdapter;
import calveno.sevenofnine.agency.calveno.model.hak.Cams;
import calveno.sevenofnine.agency.calveno.model.hak.WebCamGroupRealm;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * The cameras of one webcam group, one page each; every page reloads its image every
 * RefreshDelay ms.
 */
public class MapsActivity extends BaseActivity implements RealmChangeListener<RealmResults<Cams>> {

    private Toolbar toolbar;
    private TextView title;
    private ViewPager viewPager;
    private WebcamsPagerAdapter adapter;

    /**
     * Opened in onCreate and closed in onDestroy; cams can only be read while this instance stays
     * open.
     */
    private Realm realm;
    /**
     * Live results: Realm updates them in place, so the adapter keeps reading current rows and
     * only needs to be told to redraw.
     */
    private RealmResults<Cams> cams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setToolbar();
        // Each getDefaultInstance call must be balanced by a close on the same thread, which
        // onDestroy does.
        realm = Realm.getDefaultInstance();
        // The "group" and "title" keys must match the ones written by newActivity.
        WebCamGroupRealm group = getIntent().getParcelableExtra("group");
        String titleText = getIntent().getStringExtra("title");
        // Without a title extra the title view keeps whatever the layout gives it.
        if (titleText != null) {
            title.setText(titleText);
        }

        // The same cameras the group's grid cell rotates through (WebcamsGroupAdapter).
        cams = realm.where(Cams.class).equalTo("parentKey", group.getKey()).findAll();
        adapter = new WebcamsPagerAdapter(getSupportFragmentManager(), cams);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // The pager reads the live results, so it must hear when webcams are stored again.
        cams.addChangeListener(this);
        sendGemiusEvent();
    }

    /**
     * Sends a Gemius full-page-view event for this activity; it runs from onCreate, so a recreated
     * activity sends another one.
     */
    private void sendGemiusEvent() {
        AudienceEvent audienceEvent = new AudienceEvent(this);
        audienceEvent.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        audienceEvent.sendEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is detached before the Realm is closed, because results of a closed Realm
        // can no longer be used.
        cams.removeAllChangeListeners();
        if (realm != null && !realm.isClosed()) {
            realm.close();
            // Nulling the field makes the check above skip a second close.
            realm = null;
        }
    }

    @Override
    public void onChange(RealmResults<Cams> results) {
        adapter.notifyDataSetChanged();
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the custom title TextView shows it instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow finishes with the reverse of the slide-in pair used by newActivity.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
            return true;
        }
        if (id == R.id.close) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing MainActivity in
            // the task, this one included, instead of stacking a new copy on top.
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
    public void onBackPressed() {
        super.onBackPressed();
        // Back gets the same slide-out pair as the up arrow.
        overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
    }

    /**
     * The single way into this screen; the enter animation here is the mirror of the exit
     * animation used by up and back.
     */
    public static void newActivity(Activity activity, WebCamGroupRealm group, String title) {
        Intent intent = new Intent(activity, MapsActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("title", title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }
}
