/*
 * Shows the app's settings screen, loading the wind-speed unit, warning-notification switch and
 * display language from Preferences and writing each change straight back. init wires every
 * control to this activity's listener methods after setting its starting state, so restoring
 * values does not trigger a save. A language picked in the dialog that differs from the stored one
 * finishes the screen with RESULT_FIRST_USER; every other exit leaves RESULT_CANCELED for the
 * caller that opened it through newActivity. An audience page-view event is sent when the screen
 * opens and again from finish.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private SwitchCompat notificationWarning;
    private RelativeLayout licenses;
    private RelativeLayout about;
    private RelativeLayout languageSelect;
    private String language;
    private Toolbar toolbar;

    private RadioGroup windSpeedUnits;

    private View gdpr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbar();
        init();
        language = Preferences.language();
        // Default result for every exit path; only a language change in the dialog replaces it
        // with RESULT_FIRST_USER.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Sent from init when the screen opens and from finish when it closes, so one visit reports
     * two page views.
     */
    private void sendGemiusEvent() {
        AudienceEvent audienceEvent = new AudienceEvent(this);
        audienceEvent.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        audienceEvent.sendEvent();
    }

    private void init() {
        TextView versionText = (TextView) findViewById(R.id.versionNumber);
        versionText.setText("3.3.1");

        licenses = (RelativeLayout) findViewById(R.id.licenses);
        windSpeedUnits = (RadioGroup) findViewById(R.id.windSpeedUnits);
        // A true flag selects the km/h button, false selects m/s; exactly one button is checked
        // before the listener is attached.
        if (Preferences.windKmh()) {
            windSpeedUnits.check(R.id.windSpeedKmh);
        } else {
            windSpeedUnits.check(R.id.windSpeedMs);
        }
        // Attached after the initial check so restoring the saved unit does not call
        // onCheckedChanged and rewrite the preference.
        windSpeedUnits.setOnCheckedChangeListener(this);

        licenses.setOnClickListener(this);
        about = (RelativeLayout) findViewById(R.id.about);
        about.setOnClickListener(this);

        languageSelect = (RelativeLayout) findViewById(R.id.languageSelect);
        languageSelect.setOnClickListener(this);

        this.gdpr = findViewById(R.id.gdpr_settings);
        this.gdpr.setOnClickListener(this);

        notificationWarning = (SwitchCompat) findViewById(R.id.notification1);
        // Restored before the change listener is set on the next lines for the same reason as the
        // radio group; onClick has no branch for this switch, so the click listener does nothing
        // for it.
        notificationWarning.setChecked(Preferences.isNotificationsWarningEnabled());
        notificationWarning.setOnClickListener(this);
        notificationWarning.setOnCheckedChangeListener(this);

        showSelectedLanguage();
        sendGemiusEvent();
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back, with the reverse of the slide used by
        // newActivity.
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
        overridePendingTransition(R.anim.left_to_midle, R.anim.midle_to_right);
    }

    @Override
    public void finish() {
        // Default back handling also ends in finish, so this sends the closing page-view for both
        // up and back.
        sendGemiusEvent();
        super.finish();
    }

    /**
     * Started for a result under MainActivity.SETTINGS_REQUEST_CODE so the opener can tell
     * RESULT_FIRST_USER (language changed) from RESULT_CANCELED.
     */
    public static void newActivity(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), MainActivity.SETTINGS_REQUEST_CODE);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields stored in init; the integer passed on
        // selects the page in the opened activity (0 licenses, 1 about, 2 for the GDPR screen).
        if (v == licenses) {
            TextActivity.newActivity(this, 0);
        } else if (v == about) {
            TextActivity.newActivity(this, 1);
        } else if (v == languageSelect) {
            showLanguageSelectDialog();
        } else if (v == gdpr) {
            ClearTextActivity.newActivity(this, 2);
        }
    }

    private void showLanguageSelectDialog() {
        String[] supportedLanguages = getResources().getStringArray(R.array.supportedLanguages);
        // Maps the stored code to a list position: hr or any unknown code gives 0, en gives 1, de
        // gives 2, matching the order the selection handler uses.
        int index = 0;
        String lang = Preferences.language();
        if (lang.equals("en")) {
            index = 1;
        } else if (lang.equals("de")) {
            index = 2;
        }

        // Copied into a final local so the selection lambda can compare against the language that
        // was active when the dialog opened.
        final int finalIndex = index;
        new AlertDialog.Builder(this)
            .setSingleChoiceItems(supportedLanguages, index, (dialog, which) -> {
                dialog.dismiss();
                // Position 0 stores hr, 1 stores en, and anything else stores de.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (selectedPosition == 0) {
                    Preferences.setLanguage("hr");
                } else if (selectedPosition == 1) {
                    Preferences.setLanguage("en");
                } else {
                    Preferences.setLanguage("de");
                }

                // A changed language is reported to the caller so it can reload
                if (selectedPosition != finalIndex) {
                    // Example: stored en gives finalIndex 1; tapping position 2 stores de, and
                    // since 2 != 1 the screen closes at once with RESULT_FIRST_USER.
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                } else {
                    // Choosing the already active language keeps the screen open and leaves the
                    // result canceled.
                    setResult(Activity.RESULT_CANCELED);
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                dialog.dismiss();
            }).show();
    }

    /**
     * Any code other than hr or en is shown as Deutsch, so an unknown stored value displays as
     * German.
     */
    public void showSelectedLanguage() {
        String language = Preferences.language();
        TextView selectedLanguageText = findViewById(R.id.selectedLanguage);
        if (language.equals("hr")) {
            selectedLanguageText.setText("Hrvatski");
        } else if (language.equals("en")) {
            selectedLanguageText.setText("English");
        } else {
            selectedLanguageText.setText("Deutsch");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the switch itself rather than the callback arguments, so the saved value is always
        // the switch's current state.
        Preferences.setNotificationsWarning(notificationWarning.isChecked());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stores true only when the km/h button is checked; any other selection saves m/s.
        Preferences.setWindKmh(group.getCheckedRadioButtonId() == R.id.windSpeedKmh);
    }
}
