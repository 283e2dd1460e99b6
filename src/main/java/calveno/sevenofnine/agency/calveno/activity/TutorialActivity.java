package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.adapter.TutorialPagerAdapter;
import calveno.sevenofnine.agency.calveno.fragment.TutorialFragment;

/**
 * The four tutorial pages of the first run. Skipping or starting on the last page ends the first
 * run and opens the main screen with the widget city id, if one came with the intent.
 */
public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private TutorialPagerAdapter adapter;
    private Button skip;
    private Button next;
    private String widgetCityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetCityId = getIntent().getStringExtra("widgetCityId");
        // Widget taps start here; after the first run they go straight on to the main screen.
        if (!Preferences.isFirstTime()) {
            MainActivity.newActivity(this, widgetCityId);
            finish();
            return;
        }
        setContentView(R.layout.activity_tutorial);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        skip = (Button) findViewById(R.id.skip);
        next = (Button) findViewById(R.id.next);
        skip.setOnClickListener(this);
        next.setOnClickListener(this);

        // The first page's text is hidden until it fades in, once the page exists.
        viewPager.post(() -> animText(viewPager.getCurrentItem()));
        sendGemiusEvent();
    }

    private void sendGemiusEvent() {
        AudienceEvent event = new AudienceEvent(this);
        event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.sendEvent();
    }

    public static void newActivity(Activity activity, String widgetCityId) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.putExtra("widgetCityId", widgetCityId);
        activity.startActivity(intent);
    }

    private void animText(int position) {
        TutorialFragment fragment = adapter.getFragment(position);
        if (fragment != null && fragment.getView() != null) {
            fragment.animText();
        }
    }

    private void finishTutorial() {
        Preferences.setFirstTime(false);
        MainActivity.newActivity(this, widgetCityId);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == skip) {
            finishTutorial();
        } else if (v == next) {
            if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                finishTutorial();
            }
        }
    }

    /**
     * The phone of the page leaving slides down while the next page's phone rises into place.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        TutorialFragment current = adapter.getFragment(position);
        TutorialFragment following = adapter.getFragment(position + 1);
        if (current != null) {
            current.translatePhoneImg(1f - positionOffset);
        }
        if (following != null) {
            following.translatePhoneImg(positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        animText(position);
        // The last page has no skip, and its button starts the app.
        boolean last = position == adapter.getCount() - 1;
        skip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        next.setText(last ? R.string.tutorial_start : R.string.tutorial_next);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
