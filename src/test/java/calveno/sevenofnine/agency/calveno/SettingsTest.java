/*
 * Checks the settings screen opened from the main screen's drawer: its wind-unit and warning
 * toggles, the pages it opens, and language switching. Each new screen is captured from the next
 * started intent and built with Robolectric; follow also checks the activity class of that intent.
 * The first test drives the main screen's lifecycle by hand around Settings (pause, stop, restart,
 * resume) so the result arrives the way it does on a real return. The second test starts in German
 * and checks the German pages and the result codes of the language dialog.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import calveno.sevenofnine.agency.calveno.activity.ClearTextActivity;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.SettingsActivity;
import calveno.sevenofnine.agency.calveno.activity.TextActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: Settings opened from the main screen's drawer, its text screens, and their language
 * variants.
 */
public class SettingsTest extends AppTest {

    @Test
    public void settingsFromTheDrawer() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        // windRow gives "" until the wind row exists, so this waits until the main screen has
        // loaded its data in km/h.
        waitUntil(() -> windRow(main.get()).endsWith(" km/h"));
        View settingsRow = ((RecyclerView) main.get().findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(5).itemView;
        assertEquals("Postavke", text(settingsRow, R.id.title));
        // The click goes to the top_layer view inside the row.
        settingsRow.findViewById(R.id.top_layer).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Besides the plain started intent, the main activity's own shadow records the
        // start-for-result with request code 408.
        assertEquals(408, shadowOf(main.get()).getNextStartedActivityForResult().requestCode);
        main.pause();
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        main.stop();
        SettingsActivity settings = settingsController.get();
        assertEquals("3.3.1", text(settings, R.id.versionNumber));
        assertEquals("Hrvatski", text(settings, R.id.selectedLanguage));
        assertTrue(((RadioButton) settings.findViewById(R.id.windSpeedKmh)).isChecked());

        settings.findViewById(R.id.windSpeedMs).performClick();
        assertFalse(Preferences.windKmh());
        settings.findViewById(R.id.notification1).performClick();
        assertFalse(Preferences.isNotificationsWarningEnabled());

        settings.findViewById(R.id.licenses).performClick();
        assertEquals("file:///android_asset/licenses.html", loadedPage(TextActivity.class));
        settings.findViewById(R.id.about).performClick();
        assertEquals("file:///android_asset/aboutapp.html", loadedPage(TextActivity.class));
        settings.findViewById(R.id.gdpr_settings).performClick();
        // The privacy text is plain text in a TextView, whereas licences and about load asset
        // pages into a WebView.
        assertTrue(text(follow(ClearTextActivity.class), R.id.text).startsWith("Zaštita osobnih podataka\n\nAplikacija"));

        // A new language finishes the screen; the main screen reloads in it, the wind row in m/s.
        settings.findViewById(R.id.languageSelect).performClick();
        // Item 1 is the language that later shows the drawer row as "Settings".
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(settings.isFinishing());
        main.restart();
        // Only the result code is handed back; the result intent is passed as null.
        shadowOf(main.get()).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        main.resume();
        settingsController.pause().stop().destroy();
        // Idling the main looper lets the reload triggered by the result run.
        ShadowLooper.idleMainLooper();
        MainActivity reloaded = main.get();
        // m/s is expected because windSpeedMs was chosen earlier in this test.
        waitUntil(() -> windRow(reloaded).endsWith(" m/s"));
        RecyclerView reloadedDrawer = reloaded.findViewById(R.id.drawer_list);
        assertEquals("Settings", text(reloadedDrawer.findViewHolderForAdapterPosition(5).itemView, R.id.title));
    }

    @Test
    public void textScreensFollowTheLanguage() throws Exception {
        // German is set before Settings is built, so the screen opens in it.
        Preferences.setLanguage("de");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Deutsch", text(settings, R.id.selectedLanguage));
        settings.findViewById(R.id.about).performClick();
        assertEquals("file:///android_asset/aboutapp_de.html", loadedPage(TextActivity.class));
        settings.findViewById(R.id.gdpr_settings).performClick();
        assertTrue(text(follow(ClearTextActivity.class), R.id.text).startsWith("Datenschutz\n\nDie App"));

        // Choosing the language already in use keeps the screen open and reports nothing.
        settings.findViewById(R.id.languageSelect).performClick();
        // Item 2 is the current language, German, so nothing changes: the screen stays open and
        // the result stays RESULT_CANCELED.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertFalse(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        settings.findViewById(R.id.languageSelect).performClick();
        // Item 0 switches to Croatian, stores "hr" and sets RESULT_FIRST_USER.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("hr", Preferences.language());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());
    }

    private static Activity follow(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String loadedPage(Class<? extends Activity> type) {
        // In TextActivity the view with id text is a WebView, and its last loaded URL identifies
        // the page.
        return shadowOf((WebView) follow(type).findViewById(R.id.text)).getLastLoadedUrl();
    }

    private static String windRow(Activity main) {
        View row = main.findViewById(R.id.wind_row);
        // A missing row gives "", so endsWith checks keep waiting until the row exists.
        return row == null ? "" : text(row, R.id.value_text);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
