/*
 * Walks a first start of the app through the language screen, the four-page tutorial after a
 * rotation, and the main screen, then checks that later starts skip ahead. Each screen is built
 * from the Intent that the previous screen started, read with nextStarted, so the test asserts the
 * order of the starts as well as what each screen shows. Preferences carries the state between
 * screens: the chosen language, and the first-time flag that the tutorial's last button clears.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import calveno.sevenofnine.agency.calveno.activity.LanguageSelectActivity;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PLAN job 1: language choice, the four tutorial pages, the main screen; later starts skip them. */
public class FirstRunTest extends AppTest {

    /**
     * Takes the next started activity off the application's queue and fails unless it targets the
     * expected class. Each call consumes one entry, so successive calls check the starts in the
     * order they happened.
     */
    private static Intent nextStarted(Class<? extends Activity> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Finds a tutorial page by its fragment's PageNumber argument instead of the pager position,
     * so it still works after recreate rebuilds the fragments. It throws when no fragment has that
     * number.
     */
    private static View page(TutorialActivity tutorial, int number) {
        for (Fragment page : tutorial.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("PageNumber") == number) return page.getView();
        }
        throw new AssertionError("no page " + number);
    }

    @Test
    public void firstRunThroughLanguageAndTutorialThenStraightToMain() {
        Activity language = Robolectric.buildActivity(LanguageSelectActivity.class).setup().get();
        language.findViewById(R.id.lang_en).performClick();
        // Tapping a language finishes the screen and stores the language code before the tutorial
        // opens.
        assertTrue(language.isFinishing());
        assertEquals("en", Preferences.language());

        // The phone is turned on the first page: the pager brings its pages back, and they still animate.
        ActivityController<TutorialActivity> turned = Robolectric.buildActivity(TutorialActivity.class, nextStarted(TutorialActivity.class)).setup();
        turned.recreate();
        TutorialActivity tutorial = turned.get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        Button next = tutorial.findViewById(R.id.next);
        assertEquals("EXPERIENCED METEOROLOGISTS", ((TextView) page(tutorial, 0).findViewById(R.id.title)).getText().toString());
        // Each click on Next moves the pager by one page. Pages 1 to 3 must each have an animation
        // set on their title, even though their fragments were restored after the rotation.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
            assertNotNull(page(tutorial, page).findViewById(R.id.title).getAnimation());
        }
        // On the last page the button reads Start and Skip is hidden. The first-time flag is
        // cleared only by the click on that final button.
        assertEquals("Start", next.getText().toString());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.skip).getVisibility());
        assertTrue(Preferences.isFirstTime());
        next.performClick();
        assertFalse(Preferences.isFirstTime());

        // Building main from the Intent the tutorial started proves that the final click led to
        // the main screen.
        Activity main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        // No city saved yet: the main screen saves Zagreb and shows its page.
        waitUntil(() -> {
            View page = main.findViewById(R.id.city);
            return page != null && "Zagreb".equals(((TextView) page).getText().toString());
        });

        // Later starts, from the launcher or a widget, go straight to the main screen.
        assertTrue(Robolectric.buildActivity(LanguageSelectActivity.class).create().get().isFinishing());
        // When the app starts from the launcher, the language screen finishes during create and
        // queues the main screen instead.
        nextStarted(MainActivity.class);
        // A widget's city id given to the tutorial screen must reach the main screen unchanged, as
        // a string extra.
        Intent fromWidget = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("widgetCityId", "4");
        assertTrue(Robolectric.buildActivity(TutorialActivity.class, fromWidget).create().get().isFinishing());
        assertEquals("4", nextStarted(MainActivity.class).getStringExtra("widgetCityId"));
    }
}
