/*
 * A compound row showing one day's forecast: a weather icon, a wind-direction icon, a two-line
 * date label and the minimum and maximum temperatures. Each constructor stores the context and
 * runs init, which builds a bold Open Sans span and inflates forecast_row into this view, so the
 * setters work only after construction. The setters are independent of each other. Each one
 * formats its value, and the icon setters turn theirs into a drawable name that is looked up at
 * run time.
 */
package calveno.sevenofnine.agency.calveno.customView;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.helper.TransExKt;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.Date;

import org.joda.time.DateTime;

public class ForecastRow
    extends LinearLayout {

    private ImageView weatherIcon;
    private ImageView windSign;
    private TextView dateText;
    private TextView maxTemp;
    private TextView minTemp;
    private Context context;

    /**
     * Created once in init and reused by every setDateText call.
     */
    private CalligraphyTypefaceSpan typefaceSpanBold;


    public ForecastRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public ForecastRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ForecastRow(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {

        typefaceSpanBold = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/OpenSans-CondBold.ttf"));

        inflate(getContext(), R.layout.forecast_row, this);
        weatherIcon = (ImageView) findViewById(R.id.weather_sign);
        windSign = (ImageView) findViewById(R.id.wind_sign);
        dateText = (TextView) findViewById(R.id.date_text);
        minTemp = (TextView) findViewById(R.id.minTemp);
        maxTemp = (TextView) findViewById(R.id.maxTemp);
    }

    public void setDateText(Date date) {

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Joda-Time numbers the days Monday = 1 to Sunday = 7, so subtracting 1 gives a zero-based
        // index: a Wednesday (3) reads element 2. The date is read in the default time zone.
        String s = C.dayOfWeek[new DateTime(date).getDayOfWeek() - 1];

        // The bold span below is sized to this translated text, not to s.
        final String day = TransExKt.get(s.toUpperCase());
        builder.append(day);

        builder.append("\n");
        // Day and month appear without leading zeros.
        builder.append(DateFormat.format("d.M.yyyy", date).toString());

        // Only the first line, the day name, is bold. The span ends before the newline.
        builder.setSpan(typefaceSpanBold, 0, day.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        dateText.setText(builder, TextView.BufferType.SPANNABLE);

    }

    public void setMinTemp(int minTemp) {
        // -99 marks a missing minimum and is shown as a dash. The trailing " / " is kept in both
        // branches.
        if (minTemp == -99) {
            this.minTemp.setText("- / ");
        } else {
            this.minTemp.setText(Integer.toString(minTemp) + " / ");
        }
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp.setText(Integer.toString(maxTemp));
    }

    public void setWeatherIcon(int weatherIconCode) {
        // Code 12 looks up the drawable img_12. getIdentifier returns 0 when no drawable has that
        // name.
        String idName = "img_" + weatherIconCode;
        int id = context.getResources().getIdentifier(idName, "drawable", getContext().getPackageName());

        if (id != 0) { // leave the icon unchanged when no drawable matches the code
            weatherIcon.setImageResource(id);
        }
    }

    public void setWindIcon(String windSign) {

        if (windSign == null) {
            this.windSign.setVisibility(GONE);

            return;
        }
        // Lower-casing first makes the match case-insensitive.
        String windDir = windSign.toLowerCase();

        if (windDir.length() == 0) {
            this.windSign.setVisibility(GONE);

            return;
        }
        String idName = null;

        // Any value starting with c maps to vjetarstoji, whatever its length.
        if (windDir.startsWith("c")) {
            idName = "vjetarstoji";
        } else {
            // Other values must have 2 or 3 letters, and an underscore goes before the last
            // letter: NE becomes n_e and SSW becomes ss_w. Any other length hides the icon but
            // keeps its space (INVISIBLE), while null or empty input removes it (GONE).
            switch (windDir.length()) {
                case 2:
                    idName = windDir.substring(0, 1) + "_" + windDir.substring(1);
                    break;
                case 3:
                    idName = windDir.substring(0, 2) + "_" + windDir.substring(2);
                    break;
                default:
                    this.windSign.setVisibility(INVISIBLE);

                    return;
            }
        }
        int id = context.getResources().getIdentifier(idName, "drawable", getContext().getPackageName());

        if (id != 0) { // unknown wind values have no drawable
            // Visibility is set again because an earlier call may have hidden the icon.
            this.windSign.setVisibility(VISIBLE);
            this.windSign.setImageResource(id);
        } else {
            this.windSign.setVisibility(INVISIBLE);
        }
    }
}
