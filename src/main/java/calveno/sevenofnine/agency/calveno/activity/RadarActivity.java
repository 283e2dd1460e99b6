/*
 * Radar screen built as the view half of a presenter pair. RadarPresenter calls the RadarView
 * methods to set the image, the timeline, the selected slot, the slider position, the play state
 * and the legend value. This activity forwards play presses and seek bar drags to it, and hands it
 * to TimelineAdapter as well. The presenter's lifecycle follows the activity's: onStart gives it
 * the last known location and starts it, onStop stops it and onDestroy destroys it. Every time the
 * presenter sends is printed with the single H:mm formatter.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.maps.model.LatLng;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.radar.RadarImage;
import calveno.sevenofnine.agency.calveno.radar.RadarPresenter;
import calveno.sevenofnine.agency.calveno.radar.RadarView;
import calveno.sevenofnine.agency.calveno.radar.TimelineAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.List;

/**
 * Radar image with its 24-slot timeline, play/stop, a 3-hour seek bar and the rainfall at the
 * last known location. The presenter drives everything; this screen only shows and forwards.
 */
public class RadarActivity extends BaseActivity implements RadarView, SeekBar.OnSeekBarChangeListener {

    private Toolbar toolbar;
    private TextView title;
    private ImageView radarImage;
    private TextView radarError;
    private SeekBar legendAmount;
    private TextView loadingTime;
    private ImageButton playButton;
    private SeekBar seekBar;
    private RecyclerView timeline;
    private TimelineAdapter timelineAdapter;

    private RadarPresenter presenter;
    // Times are held in UTC and shown in Zagreb time, as in the timeline.
    private final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("H:mm").withZone(DateTimeZone.forID("Europe/Zagreb"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        setToolbar();
        title.setText(R.string.menu_radarska_slika);

        // The view fields are only looked up below, so a RadarView call made from the presenter's
        // constructor would find them still null.
        presenter = new RadarPresenter(this);

        radarImage = (ImageView) findViewById(R.id.radar_image);
        radarError = (TextView) findViewById(R.id.radar_error);
        legendAmount = (SeekBar) findViewById(R.id.legend_amount);
        loadingTime = (TextView) findViewById(R.id.loading_time);
        playButton = (ImageButton) findViewById(R.id.play_button);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        timeline = (RecyclerView) findViewById(R.id.timeline);

        timelineAdapter = new TimelineAdapter(this, presenter);
        // Horizontal and not reversed, so index 0 is at the left and the last slot, scrolled to in
        // setTimeline, is at the right end.
        timeline.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        timeline.setAdapter(timelineAdapter);

        // Progress runs 0..100; seekTo receives and setSliderPosition sends values on this same
        // scale.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);
        // The button never changes its own icon; it waits for the presenter to call
        // playing(boolean).
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.playPressed();
            }
        });
        sendGemiusEvent();
    }

    private void sendGemiusEvent() {
        AudienceEvent audienceEvent = new AudienceEvent(this);
        audienceEvent.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        audienceEvent.sendEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The centre is kept by the presenter and read each time an image arrives.
        Location location = Preferences.getLastLocation();
        presenter.mapMovedTo(new LatLng(location.getLatitude(), location.getLongitude()));
        // The centre is handed over before start(), so it is already in place when the presenter
        // starts.
        presenter.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with start() in onStart: each return to the foreground restarts the presenter
        // with a freshly read location, while destroy() is left for onDestroy.
        presenter.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

    public static void newActivity(Activity activity) {
        Intent intent = new Intent(activity, RadarActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_midle, R.anim.midle_to_left);
    }

    // RadarView

    @Override
    public void setLegendAmount(float amount) {
        // The amount is a position on the colour legend; -1 means outside the radar area or no
        // rain at the centre.
        legendAmount.getThumb().setAlpha(amount < 0 ? 0 : 255);
        // Math.round takes the nearest int, so 3.5 becomes 4; -1 stays -1, which the SeekBar
        // clamps to 0 while the thumb is already hidden.
        legendAmount.setProgress(Math.round(amount));
    }

    @Override
    public void setRadarImage(RadarImage image) {
        // The label is overwritten with the image's own time, replacing any loading text that
        // setTimeLoading put there.
        loadingTime.setText(timeFormatter.print(image.getTime()));
        // A null bitmap marks a failed load: the old image is cleared instead of being left under
        // a different time, and the error text is shown in its place.
        if (image.getImage() != null) {
            radarImage.setImageBitmap(image.getImage());
            radarError.setVisibility(View.GONE);
        } else {
            radarImage.setImageDrawable(null);
            radarError.setText(image.getErrorMessage());
            radarError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTimeline(List<DateTime> times) {
        timelineAdapter.setup(times);
        // The selected (newest) slot is the last one.
        timeline.scrollToPosition(times.size() - 1);
    }

    @Override
    public void setSelectedTime(DateTime time) {
        timelineAdapter.selectTime(time);
    }

    @Override
    public void playing(boolean playing) {
        // The icon shows the action the next press will take, pause while playing and play while
        // stopped, and the content description follows it for screen readers.
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playButton.setContentDescription(getString(playing ? R.string.radar_stop : R.string.radar_play));
    }

    @Override
    public void setSliderPosition(int i) {
        // This fires onProgressChanged with fromUser false, which is ignored there, so the
        // presenter's own moves never come back to it as seeks.
        seekBar.setProgress(i);
    }

    @Override
    public void setTimeLoading(DateTime time) {
        // The formatted time fills the single argument of radar_ucitavanje.
        loadingTime.setText(getString(R.string.radar_ucitavanje, timeFormatter.print(time)));
    }

    // SeekBar: only the user's moves seek; setSliderPosition moves it too.

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // The progress arrives on the 0..100 scale set in onCreate.
            presenter.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A touch starts tracking before the drag changes progress, so the presenter hears
        // seekbarSelected before the first seekTo of that drag.
        presenter.seekbarSelected();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
