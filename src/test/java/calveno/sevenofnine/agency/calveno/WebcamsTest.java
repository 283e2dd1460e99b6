/*
 * Walks the webcam screens from the drawer: the root list, a root's groups whose cell images
 * change on a timer, and a group's cameras in a ViewPager. It checks names, which camera each cell
 * shows, and whether a real image or the placeholder is drawn. Native graphics mode is required
 * because showsCamera compares bitmap pixels with sameAs. Navigation reuses TrafficTest's touch
 * and activity helpers. Most checks poll with waitUntil because titles and images arrive
 * asynchronously.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.WebcamsListActivity;
import calveno.sevenofnine.agency.calveno.adapter.WebcamsPagerAdapter;

import static calveno.sevenofnine.agency.calveno.TrafficTest.fingerDrag;
import static calveno.sevenofnine.agency.calveno.TrafficTest.follow;
import static calveno.sevenofnine.agency.calveno.TrafficTest.row;
import static calveno.sevenofnine.agency.calveno.TrafficTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Webcams (PLAN job 8): roots, a root's groups with rotating images, a group's cameras. Images need real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebcamsTest extends AppTest {

    @Test
    public void rootsGroupsAndCameras() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(main.findViewById(R.id.drawer_list), 1).findViewById(R.id.top_layer).performClick();
        Activity roots = follow(main);
        RecyclerView rootList = roots.findViewById(R.id.recycler_view);
        // Each root shows its name and the image of its first camera.
        assertEquals(List.of("Autoceste", "Državne ceste", "Planinski prijevoji", "Granični prijelazi"), texts(rootList, R.id.title));
        // The mountain passes have no camera yet: their row keeps the placeholder.
        waitUntil(() -> texts(rootList, R.id.cam_title).equals(List.of("Lučko", "Senj", "", "Bregana")));
        assertFalse(showsCamera(row(rootList, 2)));
        assertTrue(showsCamera(row(rootList, 3)));

        // Autoceste: two groups with cameras and the tunnels group without any.
        fingerDrag(roots, rootList);
        tap(roots, row(rootList, 0));
        Activity groups = follow(roots);
        RecyclerView groupList = groups.findViewById(R.id.recycler_view);
        assertEquals("Autoceste", ((TextView) groups.findViewById(R.id.title)).getText().toString());
        assertEquals(List.of("A1 Zagreb – Split", "A6 Rijeka – Zagreb", "Tuneli"), texts(groupList, R.id.title));
        waitUntil(() -> texts(groupList, R.id.cam_title).equals(List.of("Lučko", "Kupjak", "")));
        assertTrue(showsCamera(row(groupList, 1)));
        assertFalse(showsCamera(row(groupList, 2)));
        // Every 5 s each group moves on to its next camera.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The newly chosen images still load asynchronously, hence the wait instead of a direct
        // comparison.
        waitUntil(() -> texts(groupList, R.id.cam_title).equals(List.of("Sveti Rok", "Vrata", "")));

        fingerDrag(groups, groupList);
        tap(groups, row(groupList, 0));
        Activity cameras = follow(groups);
        ViewPager pager = cameras.findViewById(R.id.viewPager);
        WebcamsPagerAdapter pages = (WebcamsPagerAdapter) pager.getAdapter();
        // The A1 group has three cameras, one page each.
        assertEquals(3, pages.getCount());
        waitUntil(() -> showsCamera(pages.getFragment(0).getView()));
        pager.setCurrentItem(1);
        // getFragment(1) is checked for null first because the pager may not have created the page
        // yet.
        waitUntil(() -> pages.getFragment(1) != null && showsCamera(pages.getFragment(1).getView()));
        // Different bitmaps on the two pages show that each page loads its own camera's image.
        assertFalse(image(pages.getFragment(0).getView(), R.id.cam_img).sameAs(image(pages.getFragment(1).getView(), R.id.cam_img)));

        // The empty group opens an empty pager.
        row(groupList, 2).findViewById(R.id.top_layer).performClick();
        // A group without cameras gives an adapter with zero pages rather than an error.
        assertEquals(0, ((ViewPager) follow(groups).findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    /** Each language has its own roots and groups, also when another language is stored. */
    @Test
    public void languageVariants() {
        Preferences.setLanguage("hr");
        // Croatian is loaded first so its roots are stored when the English screen is built. The
        // English list must then replace them, not mix with them.
        waitUntil(rootNames(Robolectric.buildActivity(WebcamsListActivity.class).setup().get(), List.of("Autoceste", "Državne ceste", "Planinski prijevoji", "Granični prijelazi")));
        Preferences.setLanguage("en");
        Activity roots = Robolectric.buildActivity(WebcamsListActivity.class).setup().get();
        waitUntil(rootNames(roots, List.of("Motorways", "State roads", "Mountain passes", "Border crossings")));
        // Row 1 is State roads here. Its groups are opened by clicking top_layer directly, without
        // the drag and tap.
        row(roots.findViewById(R.id.recycler_view), 1).findViewById(R.id.top_layer).performClick();
        RecyclerView groupList = follow(roots).findViewById(R.id.recycler_view);
        assertEquals(List.of("D8 Adriatic highway", "Ferry ports"), texts(groupList, R.id.title));
        waitUntil(() -> texts(groupList, R.id.cam_title).equals(List.of("Senj", "Prizna")));
    }

    /**
     * Returns a condition instead of a result so waitUntil can recheck it as the adapter updates.
     * The list is looked up only once.
     */
    private static java.util.function.BooleanSupplier rootNames(Activity roots, List<String> names) {
        RecyclerView list = roots.findViewById(R.id.recycler_view);
        // The count is compared first, and && skips the per-row reads when it differs, so no row
        // wait is made for a position that will not exist.
        return () -> list.getAdapter().getItemCount() == names.size() && texts(list, R.id.title).equals(names);
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row comes through row, which waits until that position is bound.
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static Bitmap image(View view, int id) {
        Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
        // Returns null when the ImageView holds no drawable or a non-bitmap one, which showsCamera
        // counts as no camera.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The cell or page shows a downloaded camera image, not the placeholder. */
    private static boolean showsCamera(View view) {
        // A view that contains camera_img is read through that id. Otherwise cam_img is used, the
        // id the pager pages are read with above.
        Bitmap shown = image(view, view.findViewById(R.id.camera_img) != null ? R.id.camera_img : R.id.cam_img);
        // The placeholder is decoded on each call and compared pixel by pixel with sameAs, so a
        // scaled or recolored placeholder would count as a camera.
        Bitmap dummy = BitmapFactory.decodeResource(view.getResources(), R.drawable.icon_dummy_za_kameru);
        return shown != null && !shown.sameAs(dummy);
    }
}
