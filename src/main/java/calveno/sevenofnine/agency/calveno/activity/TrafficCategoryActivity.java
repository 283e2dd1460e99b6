/*
 * Shows the HTML report of one traffic category in a WebView, reading it from Realm first and then
 * asking ApiManager for a fresh copy, with this activity as the callback. onSuccess hands the
 * response to TrafficCategoryRealm.saveData under the same category id and then redraws from
 * Realm, so the WebView only ever shows the stored row, never the response directly. onFailure
 * only hides the progress bar and shows a toast. The Realm instance is opened in onCreate and
 * closed in onDestroy, and every Realm access checks for the null it is set to then.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.api.ApiManager;
import calveno.sevenofnine.agency.calveno.model.hak.TrafficCategory;
import calveno.sevenofnine.agency.calveno.model.hak.TrafficCategoryRealm;

import io.realm.Realm;

/**
 * Report of one traffic category. The page stored in Realm is shown at once, then it is
 * downloaded again, stored and shown anew; offline the stored page stays.
 */
public class TrafficCategoryActivity extends BaseActivity implements ApiManager.TrafficCategoryCallback {

    private Toolbar toolbar;
    private TextView title;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Null once onDestroy has run; showStoredContent checks for that before querying.
     */
    private Realm realm;
    /**
     * -1 when the extra is missing; that value is then used unchanged in both the query and the
     * request.
     */
    private long categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_category);
        setToolbar();
        realm = Realm.getDefaultInstance();
        categoryId = getIntent().getLongExtra("categoryId", -1);
        String titleText = getIntent().getStringExtra("title");
        if (titleText != null) {
            title.setText(titleText);
        }
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        showStoredContent();
        // Only the two callbacks hide the progress bar; stored content may already be showing
        // behind it while the request runs.
        ApiManager.getInstance().getTrafficCategory(this, categoryId);
        sendGemiusEvent();
    }

    private void sendGemiusEvent() {
        AudienceEvent audienceEvent = new AudienceEvent(this);
        audienceEvent.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        audienceEvent.sendEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A response arriving later finds realm null: saveData and showStoredContent then do
        // nothing.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        // Nulled even when the instance was already closed, so later callbacks take the null path.
        realm = null;
    }

    private void showStoredContent() {
        if (realm == null) {
            return;
        }
        TrafficCategoryRealm stored = realm.where(TrafficCategoryRealm.class).equalTo("id", categoryId).findFirst();
        // With no stored row, or a row without content, the WebView keeps whatever it showed
        // before.
        if (stored != null && stored.getContent() != null) {
            // loadDataWithBaseURL takes the HTML as given, whereas loadData would need characters
            // such as '#' and '%' escaped; with a null base URL, relative links in the page have
            // nothing to resolve against.
            webView.loadDataWithBaseURL(null, stored.getContent(), "text/html", "utf-8", null);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            // The up arrow finishes with the reverse of the slide-in pair used by newActivity.
            overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
            return true;
        }
        if (id == R.id.close) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing MainActivity in
            // the task, this one included, instead of stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same menu resource as the webcam screen, which provides the close item handled
        // above.
        getMenuInflater().inflate(R.menu.webcams, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
    }

    public static void newActivity(Activity activity, long categoryId, String title) {
        // The "categoryId" and "title" keys must match those read in onCreate.
        Intent intent = new Intent(activity, TrafficCategoryActivity.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("title", title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }

    @Override
    public void onSuccess(TrafficCategory trafficCategory) {
        // Both callbacks hide the progress bar first, so it disappears whether the request
        // succeeds or fails.
        progressBar.setVisibility(View.GONE);
        // The response is stored under categoryId, the same id showStoredContent queries, so the
        // next line reads back what was just saved.
        TrafficCategoryRealm.saveData(realm, trafficCategory, categoryId);
        showStoredContent();
    }

    @Override
    public void onFailure(String message) {
        progressBar.setVisibility(View.GONE);
        // The toast separates lost connectivity from a server-side error.
        if (!Util.isNetworkOn()) {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
    }
}
