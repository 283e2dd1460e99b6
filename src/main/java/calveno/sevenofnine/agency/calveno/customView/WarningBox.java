/*
 * A box that displays one weather alert: a severity-coloured warning label, the start time, an
 * icon and title chosen by type, and the alert text in the user's language. Construction inflates
 * warning_box and keeps references to its child views. setData then fills them in order: severity
 * colour, time, icon and title from type and severity, and finally the text taken from the
 * AlertRealm according to Preferences.language(). Severity picks both the label colour and the
 * numeric suffix of the icon's drawable name.
 */
package calveno.sevenofnine.agency.calveno.customView;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.helper.TransExKt;
import calveno.sevenofnine.agency.calveno.model.AlertRealm;

public class WarningBox
    extends RelativeLayout {

    private Context context;
    private TextView mTime;
    private TextView mContent;
    private ImageView icon;
    private TextView title;
    private TextView warning;

    public WarningBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public WarningBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public WarningBox(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.warning_box, this);

        icon = (ImageView) findViewById(R.id.ikona_upozorenje);
        warning = (TextView) findViewById(R.id.warning);
        mTime = (TextView) findViewById(R.id.time);
        title = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);
    }

    /**
     * start is shown as given, with no formatting. type goes into a string switch and alertRealm's
     * fields are read directly, so neither may be null.
     */
    public void setData(int severity, String start, String type, AlertRealm alertRealm) {
        setSeverityColor(severity);
        mTime.setText(start);
        setTitleAndIcon(type, severity);

        String text;
        // English reads text_en. German reads text_de and falls back to text_en when that is null
        // or empty. Every other language reads the base text field with no fallback.
        if ((Preferences.language()).equals("en")) {
            text = alertRealm.text_en;
        } else if ((Preferences.language()).equals("de")) {
            text = alertRealm.text_de;

            if (text == null || text.length() < 1) {
                text = alertRealm.text_en;
            }
        } else {
            text = alertRealm.text;
        }

        // An alert with no text in the chosen language hides the content entirely (GONE). VISIBLE
        // is set in the other branch, so a box that had hidden its content shows text again.
        if (text == null || text.length() < 1) {
            mContent.setVisibility(GONE);
        } else {
            mContent.setVisibility(VISIBLE);
            mContent.setText(text);
        }
    }

    private void setSeverityColor(int severity) {
        // Only severities 1 to 3 have a colour. Any other value leaves the label's current colour
        // unchanged.
        switch (severity) {
            case 3:
                warning.setTextColor(ResourcesCompat.getColor(getResources(), R.color.severity_3, null));
                break;

            case 2:
                warning.setTextColor(ResourcesCompat.getColor(getResources(), R.color.severity_2, null));
                break;

            case 1:
                warning.setTextColor(ResourcesCompat.getColor(getResources(), R.color.severity_1, null));
                break;

        }
    }

    private void setTitleAndIcon(String type, int severity) {
        Resources resources = context.getResources();
        int id;

        // Each known type builds a drawable name from a fixed prefix plus the severity, so "wind"
        // with severity 2 looks up ikona_upozorenje_vjetar_2, and sets a title passed through
        // TransExKt.get. Types must match exactly, "low_temperature" with its underscore included.
        // Any unlisted type leaves the icon and title as they were.
        switch (type) {
            case "wind":
                id = resources.getIdentifier("ikona_upozorenje_vjetar_" + severity, "drawable", getContext().getPackageName());
                // When no drawable has the name, getIdentifier returns 0 and getDrawable(0) throws
                // Resources.NotFoundException, so every type and severity pair that reaches this
                // switch needs a matching drawable.
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
                title.setText(TransExKt.get("VJETAR"));
                break;

            case "snow/ice":
                id = resources.getIdentifier("ikona_upozorenje_snijegled_" + severity, "drawable", getContext().getPackageName());
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
                title.setText(TransExKt.get("SNIJEG/LED"));
                break;

            case "thunder storm":
                id = resources.getIdentifier("ikona_upozorenje_grmljavina_" + severity, "drawable", getContext().getPackageName());
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
                title.setText(TransExKt.get("GRMLJAVINSKA OLUJA"));
                break;

            case "fog":
                id = resources.getIdentifier("ikona_upozorenje_magla_" + severity, "drawable", getContext().getPackageName());
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
                title.setText(TransExKt.get("MAGLA"));
                break;

            case "high temperature":
                id = resources.getIdentifier("ikona_upozorenje_temphigh_" + severity, "drawable", getContext().getPackageName());
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
                title.setText(TransExKt.get("IZNIMNO VISOKA TEMPERATURA"));
                break;

            case "low_temperature":
                id = resources.getIdentifier("ikona_upozorenje_templow_" + severity, "drawable", getContext().getPackageName());
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
                title.setText(TransExKt.get("IZNIMNO NISKA TEMPERATURA"));
                break;

            case "coast event":
                id = resources.getIdentifier("ikona_upozorenje_obalnidog_" + severity, "drawable", getContext().getPackageName());
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
                title.setText(TransExKt.get("OBALNI DOGAĐAJ"));
                break;

            case "rain":
                id = resources.getIdentifier("ikona_upozorenje_kisa_" + severity, "drawable", getContext().getPackageName());
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), id, null));
                title.setText(TransExKt.get("KIŠA"));
                break;

        }
    }
}
