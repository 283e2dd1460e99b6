/*
 * A dialog-style activity that shows either a legend layout or an info layout with a title and a
 * text, chosen by the "type" extra. For the info layout, the "euro" extra picks between two texts
 * for the observed sky state. Each screen sends one full page-view audience event. Every close
 * that goes through finish() plays a slide-out animation.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import calveno.sevenofnine.agency.calveno.R;

public class LegendActivity  extends BaseActivity {

    /**
     * These values are for the "type" extra. LEGEND_DIALOG picks the legend layout and any other
     * value picks the info layout. In the info layout only INFO_DIALOG gives the observed-state
     * texts, so INFO_DIALOG_FORECAST and any other value give the forecast texts.
     */
    public static final int LEGEND_DIALOG = 1;
    public static final int INFO_DIALOG = 2;
    public static final int INFO_DIALOG_FORECAST = 3;

    int type;
    private int euro;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so this call comes before
        // either layout is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);


        // If the extra is missing, the activity shows the legend.
        type = getIntent().getIntExtra("type", LEGEND_DIALOG);
        euro = getIntent().getIntExtra("euro", 0);


        if (type == LEGEND_DIALOG) {
            setContentView(R.layout.stupnjevi_pripravnosti);

        } else {
            setContentView(R.layout.infostation_layout);
            // Trace: type 3 gives infoDialog false, so the forecast title and text are shown and
            // the euro extra is not read.
            setupText(type == INFO_DIALOG);
        }

        sendGemiusEvent();
    }

    private void sendGemiusEvent(){
        AudienceEvent event = new AudienceEvent(this);
        event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.sendEvent();
    }

    private void setupText(boolean infoDialog) {
        TextView dialogTitle = findViewById(R.id.dialogTitle2);
        int stringTitle;

        if (infoDialog) {
            stringTitle = R.string.prikaz_stanja_neba;
        } else
            stringTitle = R.string.prikaz_prognoze_neba;
        dialogTitle.setText(getResources().getString(stringTitle));


        TextView tv = findViewById(R.id.dialogText);
        if (infoDialog) {
            // The euro value matters only for the observed state: 0 picks the _dhmza text and any
            // other value picks the plain one.
            stringTitle = euro == 0 ?
                    R.string.stanje_neba_prema_motrenju_dhmza :
                    R.string.stanje_neba_prema_motrenju;
        } else {
            stringTitle = R.string.stanje_neba_prema_prognozi;
        }
        tv.setText(getResources().getString(stringTitle));
    }

    /**
     * It is public and takes a View, so a view can use it directly as a click handler to close the
     * dialog.
     */
    public void closeActivity(View view) {
        finish();
    }

    public static void newActivity(Activity act, int type, int euro){
        Intent newAc = new Intent(act, LegendActivity.class);
        newAc.putExtra("type", type);
        newAc.putExtra("euro", euro);
        act.startActivity(newAc);
    }

    @Override
    public void finish() {
        // Overriding finish() puts the slide-out on every path that ends in this method. The 0
        // means the activity underneath gets no enter animation.
        super.finish();
        overridePendingTransition(0, R.anim.slide_out_down);
    }
}
