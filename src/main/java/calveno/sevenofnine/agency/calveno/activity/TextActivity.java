/*
 * Shows a static HTML page from the app's assets in a WebView, chosen by the integer "type" extra
 * that newActivity puts on the intent. Type 1 loads the about page in the current language and
 * sets the About title; any other value loads the licenses page. onCreate reads the extra and
 * finds the views before setupText runs, because setupText depends on both. Up and back close the
 * screen with a slide to the right.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;

import java.net.URLEncoder;

public class TextActivity extends BaseActivity {

    /**
     * Page selector from the intent: 1 means about, every other value (0 included) means licenses.
     */
    int type;
    WebView webView;
    TextView title;

    private SwitchCompat notificationWeatherChange;
    private SwitchCompat notificationWarning;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        title = (TextView) findViewById(R.id.title);
        // A missing extra falls back to 0, which shows the licenses page.
        type = getIntent().getIntExtra("type", 0);
        webView = (WebView) findViewById(R.id.text);
        setupText();
        setToolbar();
        sendGemiusEvent();
    }

    private void sendGemiusEvent() {
        AudienceEvent audienceEvent = new AudienceEvent(this);
        audienceEvent.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        audienceEvent.sendEvent();
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Starts from the licenses URL and replaces it only for type 1, so unknown types never leave
     * the WebView empty.
     */
    private void setupText() {
        String url = "file:///android_asset/licenses.html";
        if (type == 1) {
            url = "file:///android_asset/aboutapp.html";
            // Language codes other than en and de keep the default about page without a suffix.
            if (Preferences.language().equals("en")) {
                url = "file:///android_asset/aboutapp_en.html";
            } else if (Preferences.language().equals("de")) {
                url = "file:///android_asset/aboutapp_de.html";
            }
            // Only the about page sets a title here; the licenses page keeps whatever the layout
            // defines.
            title.setText(getString(R.string.o_aplikaciji));
            Util.event("About application", "About General", "about-1");
        }
        webView.loadUrl(url);
    }

    /**
     * Reads a raw resource as text and percent-encodes it for use in a data URL; any read or
     * encoding failure returns a short plain error message instead.
     */
    private String getHtml(int resource) {
        try {
            String fileContent = Util.readFileFromResources(this, resource);
            // URLEncoder uses form encoding and writes spaces as '+', which a data URL would show
            // literally, so each '+' becomes %20; a literal plus in the text was already encoded
            // as %2B.
            return URLEncoder.encode(fileContent, "utf-8").replaceAll("\\+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
            return "Error: can't show help.";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The exit animation mirrors newActivity, which slides this screen in from the right
            // while leaving the opener still.
            overridePendingTransition(R.anim.nothing_anim, R.anim.midle_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing_anim, R.anim.midle_to_right);
    }

    public static void newActivity(Activity activity, int type) {
        Intent intent = new Intent(activity, TextActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.nothing_anim);
    }

}
