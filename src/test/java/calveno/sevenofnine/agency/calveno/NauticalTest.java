/*
 * Checks that the nautical forecast screen shows the stored SeaForecast record in the language
 * chosen in preferences. The first test reaches the screen through the main screen's drawer and
 * waits for the record that the forecast download writes to Realm. It then switches to English
 * through Settings, hands the result back to the main screen, and waits for that screen to be
 * rebuilt before reading the forecast again. The second test builds the screen directly, first
 * with an empty database and then with one record that carries Croatian, English and German
 * fields.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.NauticalActivity;
import calveno.sevenofnine.agency.calveno.activity.SettingsActivity;
import calveno.sevenofnine.agency.calveno.model.SeaForecast;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Nautical forecast (PLAN job 10): the drawer's fifth row shows the sea forecast stored by the
 * forecast download, in the chosen language.
 */
public class NauticalTest extends AppTest {

    @Test
    public void drawerShowsDownloadedSeaForecastInChosenLanguage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Realm realm = Realm.getDefaultInstance();
        // findFirst returns null until the download has written the record, so the test polls for
        // it rather than reading it once.
        waitUntil(() -> realm.where(SeaForecast.class).findFirst() != null);
        SeaForecast sea = realm.where(SeaForecast.class).findFirst();

        String hr = nauticalFromDrawer(main.get());
        // nauticalFromDrawer joins the title and the text with no separator, so the day follows
        // the title directly.
        assertTrue(hr, hr.startsWith("Nautička prognoza" + sea.getDay() + ", " + sea.getHour() + " h"));
        assertTrue(hr, hr.contains(sea.getFirst12()) && hr.contains(sea.getNext12()));

        // Settings → language → English; the main screen is built again in it.
        MainActivity before = main.get();
        ((RecyclerView) before.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(5).itemView.performClick();
        // The intent started by the Settings row is kept, because it is needed both to build
        // SettingsActivity and to deliver that activity's result back to the main screen.
        Intent settingsIntent = shadowOf(before).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.languageSelect).performClick();
        ListView languages = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // The test treats position 1 as English, which the English assertions below depend on.
        languages.performItemClick(languages.getChildAt(1), 1, languages.getItemIdAtPosition(1));
        assertTrue(settings.isFinishing());
        // The language change makes the main screen recreate itself, so the test waits until the
        // controller holds an instance other than `before`.
        shadowOf(before).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        waitUntil(() -> main.get() != before);

        // Reads from main.get() and not from `before`, because the old instance has been replaced.
        String en = nauticalFromDrawer(main.get());
        assertTrue(en, en.startsWith("Nautical forecast" + sea.getDay() + ", " + sea.getHour_en() + " h"));
        assertTrue(en, en.contains(sea.getFirst12_en()) && en.contains(sea.getNext12_en()));
        // Confirms that the Croatian text was replaced, not just that English text was added.
        assertFalse(en, en.contains(sea.getFirst12()));
        realm.close();
    }

    @Test
    public void eachLanguageShowsItsOwnFields() {
        // The screen reads the language when it is created, so the language is set before building
        // it; the database has no SeaForecast yet.
        Preferences.setLanguage("de");
        NauticalActivity empty = Robolectric.buildActivity(NauticalActivity.class).setup().get();
        assertEquals(empty.getString(R.string.nauticka_nema_podataka), ((TextView) empty.findViewById(R.id.text)).getText().toString());

        Realm realm = Realm.getDefaultInstance();
        // Realm writes need a transaction; this instance is closed after the commit, and each
        // screen opens its own.
        realm.beginTransaction();
        SeaForecast sea = new SeaForecast();
        sea.setDay("2026-07-01");
        sea.setFirst12("jugo");
        sea.setNext12("bura");
        sea.setHour(7);
        sea.setFirst12_en("south-east wind");
        sea.setNext12_en("north-east wind");
        sea.setHour_en(8);
        sea.setFirst12_de("Südostwind");
        sea.setNext12_de("Nordostwind");
        sea.setHour_de(9);
        realm.insertOrUpdate(sea);
        realm.commitTransaction();
        realm.close();
        // Each row holds a language code, the expected hour label, and the first and next 12-hour
        // texts; German uses "Uhr", so hour_de 9 appears as "9 Uhr", where hour 7 appears as "7
        // h".
        String[][] expected = {{"hr", "7 h", "jugo", "bura"}, {"en", "8 h", "south-east wind", "north-east wind"}, {"de", "9 Uhr", "Südostwind", "Nordostwind"}};
        for (String[] language : expected) {
            Preferences.setLanguage(language[0]);
            NauticalActivity screen = Robolectric.buildActivity(NauticalActivity.class).setup().get();
            String text = ((TextView) screen.findViewById(R.id.text)).getText().toString();
            // The expected layout is the day and hour label first, then the first 12-hour text on
            // a line of its own, then the next 12-hour text as the last line.
            assertTrue(text, text.startsWith("2026-07-01, " + language[1]) && text.contains("\n" + language[2] + "\n") && text.endsWith("\n" + language[3]));
        }
    }

    /** The drawer's fifth row, and the title and text of the screen it opens. */
    private static String nauticalFromDrawer(MainActivity main) {
        ((RecyclerView) main.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(4).itemView.performClick();
        // Builds the screen from the exact intent that the drawer click started.
        NauticalActivity screen = Robolectric.buildActivity(NauticalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return ((TextView) screen.findViewById(R.id.title)).getText() + "" + ((TextView) screen.findViewById(R.id.text)).getText();
    }
}
