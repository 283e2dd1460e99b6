/*
 * Checks the video forecast row in the main activity's drawer against a live HEAD request to the
 * same server. The date that the row and the weather page show must be the file's Last-Modified
 * time in Zagreb time. Tapping the row must start an MP4 viewer intent. runStartedServices runs
 * first so the app's started services can fetch the video data. After a language change, the row
 * must switch to the English file.
 */
package calveno.sevenofnine.agency.calveno;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import calveno.sevenofnine.agency.calveno.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the video forecast in the drawer and on the weather page. */
public class VideoForecastTest extends AppTest {

    @Test
    public void drawerRowShowsTheVideoDateAndPlaysIt() throws Exception {
        runStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Example: a modification at 18:30 UTC in winter is shown as 19:30 Zagreb time, with the
        // day unpadded and the month padded to two digits.
        String date = videoDate("vrijeme19.mp4");
        View row = videoRow(main, date);
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_icon).getVisibility());
        // The weather page fills its video time separately from the drawer, so it is awaited
        // rather than read at once.
        waitUntil(() -> date.equals(pageVideoDate(main)));

        row.performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(System.getProperty("calveno.server") + "/media/hrtprognoza/vrijeme19.mp4", play.getDataString());
        assertEquals("video/mp4", play.getType());
        // A fresh lookup of row 0 checks that starting the video hides the play icon.
        assertEquals(View.GONE, MainScreen.drawerRow(main, 0).findViewById(R.id.play_icon).getVisibility());
    }

    @Test
    public void afterALanguageChangeTheRowHasThatLanguagesVideo() throws Exception {
        runStartedServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        videoRow(controller.get(), videoDate("vrijeme19.mp4"));

        // Choice 1 of the language chooser leads to the vrijeme-en.mp4 file, as the checks that
        // follow require.
        MainScreen.chooseLanguage(controller.get(), 1);
        String date = videoDate("vrijeme-en.mp4");
        videoRow(controller.get(), date).performClick();
        assertEquals(date, pageVideoDate(controller.get()));
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(System.getProperty("calveno.server") + "/media/hrtprognoza/vrijeme-en.mp4", play.getDataString());
    }

    /** The drawer's video row once it shows this date. */
    private static View videoRow(MainActivity main, String date) {
        waitUntil(() -> {
            View row = MainScreen.drawerRow(main, 0);
            // The loop keeps polling until the row exists and its dateModified matches exactly.
            return row != null && date.equals(((TextView) row.findViewById(R.id.dateModified)).getText().toString());
        });
        return MainScreen.drawerRow(main, 0);
    }

    /** The video date the weather page shows. */
    private static String pageVideoDate(MainActivity main) {
        TextView time = main.findViewById(R.id.video_forecats_time);
        // Returns null while the weather page's view is absent, which keeps waitUntil polling.
        return time == null ? null : time.getText().toString();
    }

    /** The host's Last-Modified of the video, in Zagreb time. */
    private static String videoDate(String file) throws Exception {
        HttpURLConnection head = (HttpURLConnection) new URL(System.getProperty("calveno.server") + "/media/hrtprognoza/" + file).openConnection();
        // HEAD fetches only the headers. Last-Modified is then parsed in the RFC 1123 form that
        // HTTP dates use.
        head.setRequestMethod("HEAD");
        ZonedDateTime modified = ZonedDateTime.parse(head.getHeaderField("Last-Modified"), DateTimeFormatter.RFC_1123_DATE_TIME);
        return DateTimeFormatter.ofPattern("d.MM, H:mm").format(modified.withZoneSameInstant(ZoneId.of("Europe/Zagreb")));
    }
}
