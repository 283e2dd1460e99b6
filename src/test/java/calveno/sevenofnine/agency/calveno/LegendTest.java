/*
 * Opens the legend from a saved city's weather page and checks its texts, its size and its close
 * button. The test waits until city 1 has been refreshed, so the page holds the data the legend
 * describes. LegendActivity is then built from the Intent that the info click started.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import calveno.sevenofnine.agency.calveno.activity.LegendActivity;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PLAN job 4: the weather page's info icon opens the legend dialog, which closes. */
public class LegendTest extends AppTest {

    @Test
    public void infoIconOpensLegendWhichCloses() {
        // Uses MainScreenTest's helpers: city 1 is saved at position 0, and the main screen waits
        // until that city's download has landed.
        MainScreenTest.saveCities(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> MainScreenTest.find(1).lastRefreshed > 0);

        main.findViewById(R.id.station_info).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity legend = Robolectric.buildActivity(LegendActivity.class, intent).setup().get();
        // Zagreb's sky comes from its measurement: the observation text of the Croatian service.
        assertEquals(legend.getString(R.string.prikaz_stanja_neba), ((TextView) legend.findViewById(R.id.dialogTitle2)).getText().toString());
        assertEquals(legend.getString(R.string.stanje_neba_prema_motrenju_dhmza), ((TextView) legend.findViewById(R.id.dialogText)).getText().toString());
        // A dialog's usual width, with its whole text shown.
        View text = legend.findViewById(R.id.dialogText);
        // The dialog's width is compared with the display's width in pixels. The two heights are
        // equal only when the text view fills its parent without being cut off.
        assertTrue(legend.getWindow().getDecorView().getWidth() > 0.9 * legend.getResources().getDisplayMetrics().widthPixels);
        assertEquals(text.getHeight(), ((View) text.getParent()).getHeight());
        // The close button is taken as the third child of the title's parent layout, so changing
        // the order of that layout breaks this lookup.
        Button close = (Button) ((android.view.ViewGroup) legend.findViewById(R.id.dialogTitle2).getParent()).getChildAt(2);
        close.performClick();
        assertTrue(legend.isFinishing());
    }
}
