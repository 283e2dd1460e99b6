/*
 * Tests the radar screen against PNG images from the test server, with Joda's clock pinned through
 * DateTimeUtils so that expected slot times can be computed; the @After method restores the system
 * clock. The newest slot is the current UTC time minus 8 minutes, floored to a quarter hour. Times
 * are shown as H:mm in Zagreb time, while image file names use UTC. rainyPlace picks a rainy pixel
 * through ColormapLUT and converts it to a latitude and longitude with the radar-area constants;
 * legendMark reverses that conversion to predict the legend mark. The tests cover opening from the
 * drawer, playback, the timeline, the seek bar, and the fallback when the newest images are
 * missing.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.RadarActivity;
import calveno.sevenofnine.agency.calveno.radar.ColormapLUT;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radar (PLAN job 9). Images come from the server stand-in and Glide decodes their pixels (NATIVE
 * graphics). The app's clock (Joda) is pinned so that the newest slot is known to the test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTest extends AppTest {

    /**
     * SHOWN matches the text of loading_time, and FILE builds the image file name on the server.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormat.forPattern("H:mm").withZone(DateTimeZone.forID("Europe/Zagreb"));
    private static final DateTimeFormatter FILE = DateTimeFormat.forPattern("yyyyMMddHHmm").withZoneUTC();
    // The radar area as RadarPresenter reads it.
    private static final double BOTTOM = 43.3626, LEFT = 13.10884, HEIGHT = 4.676879999999997, WIDTH = 6.70232;

    @After
    public void systemClock() {
        // Without this reset, a fixed clock would carry over into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void drawerRadarShowsNewestImagePlaysAndLoadsAnOlderTime() throws Exception {
        // The clock is frozen at the real current time, so the app and the test compute the same
        // newest slot.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis());
        // For example, 10:07 UTC minus 8 minutes is 9:59, which floors to the 9:45 slot.
        DateTime newest = floor15(DateTime.now(DateTimeZone.UTC).minusMinutes(8));
        Bitmap newestImage = serverImage(newest);
        Location place = rainyPlace(newestImage);
        // Saved as the last location so the radar screen marks the rain amount at this place.
        Preferences.setLastLocation(place);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        // Drawer position 3 opens the radar.
        drawer.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        TextView time = radar.findViewById(R.id.loading_time);
        SeekBar rain = radar.findViewById(R.id.legend_amount);
        RecyclerView timeline = radar.findViewById(R.id.timeline);

        waitUntil(() -> time.getText().toString().equals(SHOWN.print(newest)));
        assertEquals(legendMark(newestImage, place), shownMark(rain));
        // rainyPlace chose a pixel with rain, so the mark must be visible and not -1.
        assertNotEquals(-1, shownMark(rain));
        // The timeline has 24 rows; the last one, position 23, is labelled with the aktualno
        // string.
        assertEquals(24, timeline.getAdapter().getItemCount());
        assertEquals(radar.getString(R.string.aktualno), rowText(timeline, 23));

        // Play starts three hours back and steps 15 minutes a second.
        radar.findViewById(R.id.play_button).performClick();
        waitUntil(() -> time.getText().toString().equals(SHOWN.print(newest.minusHours(3))));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> time.getText().toString().equals(SHOWN.print(newest.minusMinutes(165))));
        // Progress runs from 0 at three hours back to 100 at the newest slot; 165 minutes back is
        // 15 of 180 minutes into the range, which is 8.33, shown as 8.
        assertEquals(8, ((SeekBar) radar.findViewById(R.id.seek_bar)).getProgress());

        // The slot before "now" on the timeline: the previous full hour.
        DateTime older = newest.getMinuteOfHour() == 0 ? newest.minusHours(1) : newest.withMinuteOfHour(0);
        // The row before "now" is the previous full hour: a 9:45 slot gives 9:00, and a 9:00 slot
        // gives 8:00.
        assertEquals(SHOWN.print(older), rowText(timeline, 22));
        // Choosing a timeline row stops playback, which is why the play button then describes
        // itself as radar_play.
        timeline.findViewHolderForAdapterPosition(22).itemView.performClick();
        waitUntil(() -> time.getText().toString().equals(SHOWN.print(older)));
        assertEquals(radar.getString(R.string.radar_play), radar.findViewById(R.id.play_button).getContentDescription());
        assertEquals(legendMark(serverImage(older), place), shownMark(rain));
    }

    @Test
    public void seekBarGoesUpToThreeHoursBack() throws Exception {
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis());
        DateTime newest = floor15(DateTime.now(DateTimeZone.UTC).minusMinutes(8));
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        TextView time = radar.findViewById(R.id.loading_time);
        SeekBar seek = radar.findViewById(R.id.seek_bar);
        waitUntil(() -> time.getText().toString().equals(SHOWN.print(newest)));
        // The seek bar starts at 100, the newest slot.
        assertEquals(100, seek.getProgress());
        for (int[] percentAndMinutes : new int[][]{{0, 180}, {25, 135}, {50, 90}, {100, 0}}) {
            int percent = percentAndMinutes[0];
            // x is the left padding plus the chosen fraction of the track between the paddings;
            // the minutes back are 180 × (100 − percent) / 100, so 25 % gives 135.
            float x = seek.getPaddingLeft() + percent / 100f * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
            long t = SystemClock.uptimeMillis();
            // A down event followed by an up event at the same point acts as a tap at that
            // position.
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
            DateTime wanted = newest.minusMinutes(percentAndMinutes[1]);
            waitUntil(() -> time.getText().toString().equals(SHOWN.print(wanted)));
            assertEquals(percent, seek.getProgress());
        }
    }

    @Test
    public void missingNewestImageFallsBackAtMostAnHour() throws Exception {
        // The phone's clock is ahead of the server's, whose newest images don't exist yet.
        long before = System.currentTimeMillis();
        // Running the clock 30 minutes ahead makes the app ask for slots the server does not have
        // yet.
        DateTimeUtils.setCurrentMillisFixed(before + 30 * 60000);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        ImageView image = radar.findViewById(R.id.radar_image);
        TextView time = radar.findViewById(R.id.loading_time);
        RecyclerView timeline = radar.findViewById(R.id.timeline);
        waitUntil(() -> image.getDrawable() != null);
        // The newest image the server had: the timeline is rebuilt to end with it.
        DateTime found = Arrays.asList(floor15(new DateTime(before, DateTimeZone.UTC)), floor15(DateTime.now(DateTimeZone.UTC)))
                .stream().filter(t -> SHOWN.print(t).equals(time.getText().toString())).findFirst().orElseThrow(AssertionError::new);
        // Waits for the rebuilt timeline before reading row 22.
        waitUntil(() -> timeline.findViewHolderForAdapterPosition(22) != null);
        DateTime previous = found.getMinuteOfHour() == 0 ? found.minusHours(1) : found.withMinuteOfHour(0);
        assertEquals(SHOWN.print(previous), rowText(timeline, 22));

        // Nothing within the hour before the newest slot: the last error (an hour back) is shown.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 2 * 3600000);
        DateTime newest = floor15(DateTime.now(DateTimeZone.UTC).minusMinutes(8));
        radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        TextView error = radar.findViewById(R.id.radar_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Failed to load", error.getText().toString());
        assertNull(((ImageView) radar.findViewById(R.id.radar_image)).getDrawable());
        assertEquals(SHOWN.print(newest.minusHours(1)), ((TextView) radar.findViewById(R.id.loading_time)).getText().toString());
    }

    private static DateTime floor15(DateTime t) {
        // Integer division floors the minutes, so 37 becomes 37 / 15 × 15 = 30; seconds and
        // milliseconds are cleared.
        return t.withMinuteOfHour(t.getMinuteOfHour() / 15 * 15).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    private static String rowText(RecyclerView timeline, int position) {
        return ((TextView) timeline.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.radar_time)).getText().toString();
    }

    private static Bitmap serverImage(DateTime time) throws Exception {
        try (InputStream in = new URL(C.RADAR_BASE_URL + FILE.print(time) + ".png").openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The legend position of the colour the server drew at the place, through the app's colour table; -1 without rain. */
    private static int legendMark(Bitmap image, Location place) {
        // The place becomes image fractions, u = (longitude − LEFT) / WIDTH and v = 1 − (latitude
        // − BOTTOM) / HEIGHT, because image rows run from top to bottom; a negative amount means
        // no rain and gives -1, any other amount is rounded.
        float amount = ColormapLUT.INSTANCE.getRainfall(image, (place.getLongitude() - LEFT) / WIDTH, 1 - (place.getLatitude() - BOTTOM) / HEIGHT);
        return amount < 0 ? -1 : Math.round(amount);
    }

    private static int shownMark(SeekBar legend) {
        // A thumb with alpha 0 is treated as a hidden mark and reported as -1.
        return legend.getThumb().getAlpha() > 0 ? legend.getProgress() : -1;
    }

    /** The centre of the first pixel with rain in the image. */
    private static Location rainyPlace(Bitmap image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // u and v are the fractions of the pixel centre, so that converting back to a
                // position lands inside the same pixel.
                double u = (x + 0.5) / image.getWidth(), v = (y + 0.5) / image.getHeight();
                if (ColormapLUT.INSTANCE.getRainfall(image, u, v) >= 0) {
                    Location place = new Location("test");
                    // Latitude uses 1 − v because row 0 is the top, northern edge.
                    place.setLatitude(BOTTOM + (1 - v) * HEIGHT);
                    place.setLongitude(LEFT + u * WIDTH);
                    return place;
                }
            }
        }
        // The tests need a rainy place, so an image with no rain fails immediately.
        throw new AssertionError("no rain in the image");
    }
}
