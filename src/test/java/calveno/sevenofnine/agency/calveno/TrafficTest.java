/*
 * Drives the traffic screens the way a user would, under Robolectric. The drawer opens the
 * category list, and a simulated pull-to-refresh loads it. A row with children opens the next
 * level, and a leaf opens a report whose HTML is checked both in the WebView and in Realm. After
 * every click that navigates, follow must be called to build the next activity from the intent the
 * previous one started. Touches enter through the activity's window via touch, and row waits until
 * the RecyclerView has bound the requested position. The static helpers row, follow, tap and
 * fingerDrag are also used by the webcam tests.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.TrafficActivity;
import calveno.sevenofnine.agency.calveno.activity.TrafficCategoryActivity;
import calveno.sevenofnine.agency.calveno.model.hak.TrafficCategoryRealm;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Road traffic (PLAN job 7): the category tree with pull-to-refresh and a category's report. */
public class TrafficTest extends AppTest {

    @Test
    public void drawerTreeAndReport() {
        // setup() takes the activity through create, start, resume and makes it visible, so the
        // drawer list can be read right away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer position 2 leads to the traffic category list, as the titles checked below
        // confirm. The click goes to the row's top_layer child.
        row(main.findViewById(R.id.drawer_list), 2).findViewById(R.id.top_layer).performClick();
        Activity top = follow(main);
        // pullToRefresh returns the list only once refreshing has ended and the adapter is
        // non-empty. Here it must hold 8 top-level categories.
        RecyclerView list = pullToRefresh(top);
        assertEquals("Prohodnost cesta", title(list, 0));
        assertEquals(8, list.getAdapter().getItemCount());

        // "Radovi i regulacija prometa" has children: its arrow shows and it opens the next level.
        View works = row(list, 4);
        assertEquals("Radovi i regulacija prometa", title(list, 4));
        assertEquals(View.VISIBLE, works.findViewById(R.id.arrow).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.arrow).getVisibility());
        // tap reads the row's window position after the drag, so it hits row 4 wherever the drag
        // left it.
        fingerDrag(top, list);
        tap(top, works);
        Activity level = follow(top);
        RecyclerView children = level.findViewById(R.id.recycler_view);
        assertEquals("Radovi", ((TextView) level.findViewById(R.id.title)).getText().toString());
        assertEquals(List.of("Radovi na cestama", "Radovi na autocestama", "Ceste zatvorene zbog radova", "Privremena prometna regulacija"), titles(children));

        // A leaf opens its report: downloaded, stored and shown.
        row(children, 0).findViewById(R.id.top_layer).performClick();
        Activity report = follow(level);
        WebView web = report.findViewById(R.id.webView);
        // The report arrives asynchronously, so the test polls until the WebView has been given
        // data through loadDataWithBaseURL.
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertEquals("Radovi na cestama", ((TextView) report.findViewById(R.id.title)).getText().toString());
        assertTrue(html, html.contains("<h2>Radovi na cestama</h2>") && html.contains("Roboto Condensed"));
        assertEquals(View.GONE, report.findViewById(R.id.progressBar).getVisibility());
        try (Realm realm = Realm.getDefaultInstance()) {
            // The stored content of category 5, the leaf tapped above, must equal the HTML handed
            // to the WebView, so the page shown is the one kept in Realm.
            assertEquals(html, realm.where(TrafficCategoryRealm.class).equalTo("id", 5L).findFirst().getContent());
        }

        shadowOf(report).clickMenuItem(R.id.close);
        Intent back = shadowOf(report.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Android drop the traffic activities above the existing
        // MainActivity instead of stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void unknownCategoryShowsServerError() {
        Activity top = Robolectric.buildActivity(TrafficActivity.class).setup().get();
        // Starts the report for category 999, which the server does not know. follow then builds
        // it from the started intent.
        TrafficCategoryActivity.newActivity(top, 999, "?");
        Activity report = follow(top);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(report.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, report.findViewById(R.id.progressBar).getVisibility());
        // On the failed download nothing is loaded into the WebView, and the check below shows
        // nothing is written to Realm either.
        assertNull(shadowOf((WebView) report.findViewById(R.id.webView)).getLastLoadDataWithBaseURL());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, realm.where(TrafficCategoryRealm.class).findAll().size());
        }
    }

    /** Each language lists its own categories with its own signs, also when another language is stored. */
    @Test
    public void languageVariants() {
        // Each row holds a language code followed by the expected titles in list order. subList(1,
        // length) drops the code before comparing.
        String[][] expected = {{"en", "Road conditions", "Border crossings", "Sea transport", "Rail transport", "Roadworks", "Traffic forecast for tomorrow"},
                {"de", "Straßenzustand", "Grenzübergänge", "Seeverkehr", "Bahnverkehr", "Baustellen", "Verkehrsprognose für morgen"}};
        for (String[] language : expected) {
            // The language is set before the activity is built so the new screen reads it. On the
            // second pass the first language's categories are already stored.
            Preferences.setLanguage(language[0]);
            Activity top = Robolectric.buildActivity(TrafficActivity.class).setup().get();
            RecyclerView list = pullToRefresh(top);
            assertEquals(List.of(language).subList(1, language.length), titles(list));
            // Drawables loaded from the same resource share a ConstantState, so a row icon whose
            // state equals this one still shows the placeholder.
            Object dummy = ContextCompat.getDrawable(top, R.drawable.icon_dummy).getConstantState();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                assertNotEquals(title(list, i), dummy, ((ImageView) row(list, i).findViewById(R.id.icon)).getDrawable().getConstantState());
            }
        }
    }

    /**
     * Pulls the list down as a finger would. Robolectric runs no view animations, so the listener
     * the layout calls when its spinner has settled (the activity) is called here.
     */
    private static RecyclerView pullToRefresh(Activity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // Heights run from 0.2 to 1.6 of the layout, a drag of 1.4 heights downward. That is far
        // enough for the layout to start refreshing, as the next assert checks.
        touch(activity, swipe, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f, 1.4f, 1.6f);
        assertTrue(swipe.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The spinner stopping is how the load is known to be done. An empty list afterwards fails
        // the next assert.
        waitUntil(() -> !swipe.isRefreshing());
        assertTrue(list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** A finger goes down on the view, moves up past its top edge and lifts, through the window. */
    static void fingerDrag(Activity activity, View view) {
        // Heights 0.9 down to -0.5 move the finger 1.4 view heights upward, ending above the view.
        // Two seconds of main-looper time let the posted scroll work run.
        touch(activity, view, 0.9f, 0.6f, 0.3f, 0f, -0.5f);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** A finger taps the middle of the view through the window; the click follows. */
    static void tap(Activity activity, View view) {
        // A down and an up at the same point form a click. View posts performClick after
        // ACTION_UP, so the looper must be idled for it to run.
        touch(activity, view, 0.5f, 0.5f);
        ShadowLooper.idleMainLooper();
    }

    /** Down, moves and up at these heights of the view (0 its top, 1 its bottom), at its middle. */
    private static void touch(Activity activity, View view, float... heights) {
        // Events enter through dispatchTouchEvent in window coordinates, so whichever view is on
        // top at that point receives them, as with a real finger.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < heights.length; i++) {
            // The first height becomes ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE.
            // With two heights there are no moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == heights.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share down time t and are 20 ms apart. Example: with height 0.5, a 100 px
            // tall view whose top is 40 px down the window gives y = 40 + 50 = 90.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, at[0] + view.getWidth() / 2f, at[1] + heights[i] * view.getHeight(), 0));
        }
    }

    static View row(RecyclerView list, int position) {
        // The view holder for a position is null until that position has been laid out, so the
        // lookup is polled before it is dereferenced.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(title(list, i));
        return titles;
    }

    /** Builds the activity the given one started, with that intent, as Android would. */
    static Activity follow(Activity from) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each started
        // activity can be followed only once.
        Intent next = shadowOf(from.getApplication()).getNextStartedActivity();
        try {
            // The new activity is built with the same intent, so extras the previous screen set
            // reach it. A class that is not an Activity fails in asSubclass.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
