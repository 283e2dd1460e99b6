/*
 * Shows the newest stored sea forecast as one block of text. onCreate opens Realm just long enough
 * to read the SeaForecast with the greatest day, turns it into a String in the app language and
 * closes Realm again. Nothing is downloaded here, and the text does not change if new data is
 * stored while the screen is open. The activity_gdpr layout is reused for its toolbar, title and
 * text view.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.model.SeaForecast;

import io.realm.Realm;
import io.realm.Sort;

/**
 * The stored sea forecast (saved with the forecasts by UpdateForecastsAsyncTask) in the chosen
 * language: the first 12 hours and the next 12 hours.
 */
public class NauticalActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView title;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reused layout must supply the toolbar, title and text ids looked up below.
        setContentView(R.layout.activity_gdpr);
        setToolbar();
        title.setText(R.string.menu_nauticka_prognoza);
        textView = findViewById(R.id.text);

        Realm realm = Realm.getDefaultInstance();
        // Sorting by day descending and taking the first row gives the latest forecast; findFirst
        // returns null when none is stored, which the next line turns into the no-data message.
        SeaForecast forecast = realm.where(SeaForecast.class).sort("day", Sort.DESCENDING).findFirst();
        textView.setText(forecast == null ? getString(R.string.nauticka_nema_podataka) : forecastText(forecast));
        // forecastText has already copied every field into a plain String, so the managed object
        // is not touched after this close.
        realm.close();
        sendGemiusEvent();
    }

    /**
     * Fields ending in _en or _de for those languages, the plain ones (Croatian) otherwise.
     */
    private String forecastText(SeaForecast forecast) {
        // Worked case: with language "de" the three values come from the _de getters; with "fr"
        // they stay as read here.
        String first12 = forecast.getFirst12();
        String next12 = forecast.getNext12();
        int hour = forecast.getHour();
        // Preferences.language() is dereferenced by equals, so it must not return null.
        if (Preferences.language().equals("en")) {
            first12 = forecast.getFirst12_en();
            next12 = forecast.getNext12_en();
            hour = forecast.getHour_en();
        } else if (Preferences.language().equals("de")) {
            first12 = forecast.getFirst12_de();
            next12 = forecast.getNext12_de();
            hour = forecast.getHour_de();
        }
        // Output shape: issue line (day and hour fill the two arguments of nauticka_izdano), blank
        // line, first heading, its text, blank line, second heading, its text; a null text becomes
        // an empty line, so its heading still appears.
        return getString(R.string.nauticka_izdano, forecast.getDay(), hour)
                + "\n\n" + getString(R.string.nauticka_prvih_12) + "\n" + (first12 == null ? "" : first12)
                + "\n\n" + getString(R.string.nauticka_sljedecih_12) + "\n" + (next12 == null ? "" : next12);
    }

    private void sendGemiusEvent() {
        AudienceEvent event = new AudienceEvent(this);
        event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.sendEvent();
    }

    private void setToolbar() {
        toolbar = findViewById(R.id.toolbar);
        title = findViewById(R.id.title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with the reverse of the slide-in pair used by newActivity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back gets the same slide-out pair as the up arrow.
        overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
    }

    /**
     * Takes no extras: the screen reads everything it shows from Realm.
     */
    public static void newActivity(Activity activity) {
        Intent intent = new Intent(activity, NauticalActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }
}
