package calveno.sevenofnine.agency.calveno;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.SettingsActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the main screen, shared by the video and push tests. */
final class MainScreen {
    private MainScreen() {
    }

    /** Lays out a list as the screen would and gives the row at position (null while it has none). */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    static View drawerRow(MainActivity main, int position) {
        return row(main.findViewById(R.id.drawer_list), position);
    }

    /** Drawer "Settings" → language → the item at index of the list (hr, en, de); hands the result back to main, which then recreates itself. */
    static void chooseLanguage(MainActivity main, int index) {
        drawerRow(main, 5).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        settings.findViewById(R.id.languageSelect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView languages = dialog.getListView();
        languages.performItemClick(languages.getAdapter().getView(index, null, languages), index, index);
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
