/*
 * Shows a full-screen text page read from an asset file that depends on the current app language,
 * with an up button and matching slide animations on entry and exit. onCreate loads the text, sets
 * up the toolbar and sends one full page-view audience event. Other activities open it through the
 * static newActivity launcher.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;

public class ClearTextActivity extends BaseActivity {

    int type;
    TextView textView;
    TextView title;
    private Toolbar toolbar;
    private SwitchCompat notificationWeatherChange, notificationWarning;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        title = findViewById(R.id.title);

        type = getIntent().getIntExtra("type", 0);
        textView = findViewById(R.id.text);

        // The asset name is built from the language setting: if Preferences.language() returns
        // "hr", the file read is "gdpr_hr.txt".
        String fileName = "gdpr_"+Preferences.language()+".txt";
        // The asset text holds literal backslash-n pairs, and each pair is turned into a real line
        // break so the text shows on separate lines.
        textView.setText(Util.readFileFromAssets(this, fileName).replace("\\n", "\n"));

        setToolbar();
        sendGemiusEvent();
    }

    private void sendGemiusEvent() {
        AudienceEvent event = new AudienceEvent(this);
        event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.sendEvent();
    }

    private void setToolbar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar that was set as the action bar on the line
        // before, so it is not null here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The exit animation mirrors the pair used in newActivity, so leaving by the up button
            // and by the back key look the same.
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

    /**
     * Passes type as the "type" extra and sets the entry animation right after starting the
     * activity, which the exit animations here undo.
     */
    public static void newActivity(Activity act, int type){
        Intent newAc = new Intent(act, ClearTextActivity.class);
        newAc.putExtra("type", type);
        act.startActivity(newAc);
        act.overridePendingTransition( R.anim.right_to_midle, R.anim.nothing_anim );
    }
}
