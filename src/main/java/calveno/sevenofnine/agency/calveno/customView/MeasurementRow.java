/*
 * A custom row view that inflates the row_data layout and shows one weather or astronomy reading:
 * a title, a kind icon, a value text whose number is bold, an optional value icon and a time line.
 * The integer rowNumber, read from the XML attribute, picks the kind. setRowNumber fills the fixed
 * parts once, and setValueText later formats the value and writes a "measured at" line in the
 * language from Preferences.language. The other public setters (bio icon, wind arrow,
 * sunrise/sunset, moon phase) fill the same value and icon views for their own rows. Row 1 is
 * clickable and flips the stored wind unit preference.
 */
package calveno.sevenofnine.agency.calveno.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.model.Moon;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static calveno.sevenofnine.agency.calveno.helper.TransExKt.get;

/**
 * Implements OnClickListener only so init can register this view on the value text of row 1.
 */
public class MeasurementRow extends LinearLayout implements View.OnClickListener {

    /**
     * Created once in init from the condensed bold font in assets. Each setter attaches it to the
     * numeric part of the text it builds.
     */
    private CalligraphyTypefaceSpan typefaceSpanBold;
    private ImageView measureIcon;
    private TextView measureTime;
    private ImageView valueIcon;
    private TextView title;
    private TextView valueText;
    /**
     * Kept separately from getContext() and used for loading assets, styled attributes and
     * drawables.
     */
    private Context context;
    /**
     * Selects the measurement kind: 1 when the attribute is absent. It drives the title and icons
     * in setRowNumber, the format branch in setValueText and the click handling.
     */
    private int rowNumber;
    /**
     * Reference day indices of the main phases in the 0–29 cycle. When the day index equals one of
     * these, getMoonPhaseTextDaysOffset reports the phase as happening on that day.
     */
    private final int kNewMoonPhase = 0;
    private final int kFirstQuarterPhase = 8;
    private final int kFullMoonPhase = 15;
    private final int kLastQuarterPhase = 22;

    /**
     * Groups of day indices per moon icon, matching the ranges tested in getMoonPhaseIcon: the
     * number in each field name equals the icon number, for example days 0–2 and 28–29 map to icon
     * 1.
     */
    private final int[] kMoonPhase1 = {0, 1, 2, 28, 29};
    private final int[] kMoonPhase2 = {3, 4, 5, 6};
    private final int[] kMoonPhase3 = {7, 8, 9};
    private final int[] kMoonPhase6 = {10, 11, 12};
    private final int[] kMoonPhase5 = {13, 14, 15, 16, 17};
    private final int[] kMoonPhase4 = {18, 19, 20};
    private final int[] kMoonPhase7 = {21, 22, 23};
    private final int[] kMoonPhase8 = {24, 25, 26, 27};


    /**
     * Path used when the row is built in code. init gets null attrs, so obtainStyledAttributes
     * yields only defaults and rowNumber becomes 1.
     */
    public MeasurementRow(Context context) {

        super(context);

        this.context = context;
        init(null);
    }


    /**
     * Path used for XML inflation. The rowNumber attribute in attrs chooses the row kind.
     */
    public MeasurementRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public MeasurementRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(attrs);
    }

    /**
     * The order matters: the layout is inflated and the child views are found before the
     * attributes are read, because the click registration and setRowNumber both write to those
     * views.
     */
    private void init(AttributeSet attrs) {



        typefaceSpanBold = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/OpenSans-CondBold.ttf"));

        // Adds the children of row_data to this LinearLayout, which is why the findViewById calls
        // below search this view.
        LinearLayout.inflate(getContext(), R.layout.row_data, this);

        measureIcon = findViewById(R.id.measure_icon);
        valueIcon = findViewById(R.id.value_icon);

        title = findViewById(R.id.title);
        measureTime = findViewById(R.id.measure_time);
        valueText = findViewById(R.id.value_text);

        // load attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MeasurementRow);

        // rowNumber is copied out of the TypedArray before recycle, so using the field afterwards
        // does not touch the recycled array.
        rowNumber = a.getInt(R.styleable.MeasurementRow_rowNumber, 1);

        if (rowNumber==1) {
            valueText.setOnClickListener(this);
        }

        a.recycle();

        // Applies the static parts (title, icons, visibility) for the chosen kind. Values come
        // later through setValueText or the other public setters.
        setRowNumber(rowNumber);

    }

    /**
     * The value icon is shown only for the wind row (1) and the bio row (10). Each case builds its
     * title from the get lookup, upper-cased, and sets the kind icon. Numbers outside 1–14 keep
     * whatever the layout defines.
     */
    private void setRowNumber(int rowNumber) {

        if (rowNumber == 1 || rowNumber == 10) {
            valueIcon.setVisibility(VISIBLE);
        } else {
            valueIcon.setVisibility(GONE);
        }


        switch (rowNumber) {

            case 1:
                title.setText(get("SMJER I BRZINA VJETRA").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_vjetar_home);
                valueIcon.setImageResource(R.drawable.ikona_vrijeme_privremeno_3_copy);
                break;

            case 2:
                title.setText(get("TLAK ZRAKA").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_tlak_home_copy);
                break;

            case 3:
                title.setText(get("TENDENCIJA TLAKA").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_tlak_tendencija_home);
                break;

            case 4:
                title.setText(get("RELATIVNA VLAŽNOST").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_vlaznost_home);
                break;

            case 5:
                title.setText(get("TEMPERATURA MORA").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_temp_mora_home);
                break;

            case 6:
                title.setText(get("KOLIČINA OBORINE").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_oborine_home);
                break;

            // Rows 6 and 7 share title and icon. In setValueText they differ only in the /12h
            // versus /24h suffix.
            case 7:
                title.setText(get("KOLIČINA OBORINE").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_oborine_home);
                break;

            case 8:
                title.setText(get("VISINA SNIJEGA").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_visinasnijega_home);
                break;

            case 9:
                title.setText(get("UV INDEKS").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_uv_home);

                // The UV row shows a fixed forecast hour instead of a measurement time. Summer
                // time in the Zagreb zone selects the 14-hour key, and standard time selects the
                // 13-hour key.
                String time = get(isSummerTime() ? "Prognoza za 14 sati" : "Prognoza za 13 sati");
                measureTime.setText(time);
                break;

            // The whole bio row starts hidden. It becomes visible only when setBioIcon receives
            // state 1, 2 or 3.
            case 10:
                title.setText(get("BIOMETEOROLOŠKA").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_bio_home);
                measureTime.setText(get("prognoza").toUpperCase());
                valueText.setVisibility(GONE);
                setVisibility(GONE);
                break;

            case 11:
                title.setText(get("OSJET UGODE").toUpperCase());
                measureIcon.setImageResource(R.drawable.ikona_ugoda_home);
                break;

            case 12:
                title.setText(get("IZLAZAK SUNCA").toUpperCase());
                measureIcon.setImageResource(R.drawable.izlazak_sunca);
                break;

            case 13:
                title.setText(get("ZALAZAK SUNCA").toUpperCase());
                measureIcon.setImageResource(R.drawable.zalazak_sunca);
                break;

            case 14:
                title.setText(get("MJESEČEVA MIJENA").toUpperCase());
                measureIcon.setImageResource(R.drawable.icon_moon_phase_8);
                break;

            default:
                break;
        }
    }

    /**
     * States 1, 2 and 3 each choose a face icon and show the row. Any other state changes nothing,
     * so a fresh bio row stays hidden.
     */
    public void setBioIcon(int state) {

        switch (state) {
            case 1:
                valueIcon.setImageResource(R.drawable.ikona_bio_happy);
                setVisibility(VISIBLE);
                break;
            case 2:
                valueIcon.setImageResource(R.drawable.ikona_bio_normal);
                setVisibility(VISIBLE);
                break;
            case 3:
                valueIcon.setImageResource(R.drawable.ikona_bio_sad);
                setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * A null or empty code hides the arrow and returns early. "C" gets a separate still-wind
     * drawable at rotation 0. Every other code uses the arrow drawable, rotated clockwise from N
     * at 0° in 45° steps; west-side codes use negative angles, so SW is −135°, the same as 225°.
     */
    public void setWindIconRotation(String windDirection) {

        if (windDirection == null || windDirection.isEmpty()) {
            valueIcon.setVisibility(GONE);
            return;
        } else {
            valueIcon.setVisibility(VISIBLE);
        }

        if(windDirection.equals("C")) {
            valueIcon.setImageResource(R.drawable.vjetarstoji);
        } else {
            valueIcon.setImageResource(R.drawable.ikona_vrijeme_privremeno_3_copy);
        }

        switch (windDirection) {

            case "C":
                valueIcon.setRotation(0);
                break;

            case "NE":
                valueIcon.setRotation(45);
                break;

            case "E":
                valueIcon.setRotation(90);
                break;

            case "SE":
                valueIcon.setRotation(135);
                break;

            case "S":
                valueIcon.setRotation(180);
                break;

            case "SW":
                valueIcon.setRotation(-135);
                break;

            case "W":
                valueIcon.setRotation(-90);
                break;

            case "NW":
                valueIcon.setRotation(-45);
                break;

            case "N":
                valueIcon.setRotation(0);
                break;

            // Unrecognized codes, including the literal text "null", hide the icon. By this point
            // the arrow drawable has already been assigned.
            case "null":
            default:
                valueIcon.setVisibility(GONE);
                break;
        }
    }

    /**
     * A value of −99 hides the whole row before any formatting. Otherwise the row is shown, the
     * text is formatted by rowNumber with bold covering only the number, and the time line is
     * rewritten below. Rows without a case (10, 12, 13, 14) skip formatting but still get the time
     * line. Row 9 returns early.
     */
    public void setValueText(String valueStr, long timestamp, float value) {

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (value == -99) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        switch (rowNumber) {

            case 1:         /*brzina vjetra*/
                if (Preferences.windKmh()) {
                    // value is taken as m/s and multiplied by 3.6, so 5.0 gives "18.0 km/h" with
                    // "18.0" in bold. Locale.ENGLISH keeps the decimal separator a dot.
                    String windSpeed= String.format(Locale.ENGLISH,"%.1f", value * 3.6f);
                    builder.append(windSpeed).append(" km/h");
                    builder.setSpan(typefaceSpanBold, 0, windSpeed.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String windSpeed= String.format(Locale.ENGLISH, "%.1f", value);
                    builder.append(windSpeed).append(" m/s");
                    builder.setSpan(typefaceSpanBold, 0, windSpeed.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                break;

            case 2:         /*tlak zraka*/
                // The pressure text is valueStr exactly as passed. Its length sets the bold range,
                // so valueStr must be non-null here.
                builder.append(valueStr).append(" hPa");
                builder.setSpan(typefaceSpanBold, 0, valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                break;

            case 3:         /*tendencija tlaka*/
                // The displayed tendency comes from valueStr. value is used only for the −99 check
                // and the sign test.
                builder.append(valueStr);

                if (value > 0) {
                    builder.append(" hPa/3h");
                } else {
                    builder.append(" hPa/3h");
                }

                builder.setSpan(typefaceSpanBold, 0, valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                break;

            case 4:         /*relativna vlažnost*/
                // Adding 0.5 before the int cast rounds half up for non-negative values: 64.5
                // becomes "65 %". builder.length() − 2 drops the two characters of " %" from the
                // bold range.
                builder.append(String.valueOf((int) (value + 0.5))).append(" %");
                builder.setSpan(typefaceSpanBold, 0, builder.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                break;

            case 5:
                // The degree sign plus C is two characters, so length − 2 again leaves only the
                // number in bold; 17.6 becomes "18°C".
                builder.append(String.valueOf((int) (value + 0.5))).append("\u00B0C");
                builder.setSpan(typefaceSpanBold, 0, builder.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                break;

            case 6:     /* kolicina oborine za 12 sati */

                // −1 marks a trace amount. The key text gets the "/12h" suffix, and length − 4
                // keeps those four suffix characters out of the bold range.
                if (value == -1) {
                    builder.append(get("tragovi") + "/12h");
                    builder.setSpan(typefaceSpanBold, 0, builder.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    valueText.setText(builder, TextView.BufferType.SPANNABLE);
                    break;
                }

                // Amounts of 100 or more switch to centimetres with one decimal place, so 123.0
                // shows as "12.3 cm/12h". String.format here uses the default locale, so the
                // separator may be a comma.
                if (value >= 100) {
                    float rainsCm = (value / 10);
                    builder.append(String.format("%.1f", rainsCm)).append(" cm/12h");
                    builder.setSpan(typefaceSpanBold, 0, String.format("%.1f", rainsCm).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    valueText.setText(builder, TextView.BufferType.SPANNABLE);
                    break;
                }


                // Amounts under 100 are rounded half up to whole millimetres: 4.4 gives 4 and 4.5
                // gives 5.
                int rains = (int) (value + 0.5f);
                builder.append(String.valueOf(rains)).append(" mm/12h");
                builder.setSpan(typefaceSpanBold, 0, String.valueOf(rains).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                break;

            case 7:     /* kolicina oborine za 24 sata */

                // Same three-way split as the 12-hour row: the trace marker, centimetres from 100
                // up, and otherwise whole millimetres, with a /24h suffix.
                if (value == -1) {
                    builder.append(get("tragovi") + "/24h");
                    builder.setSpan(typefaceSpanBold, 0, builder.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    valueText.setText(builder, TextView.BufferType.SPANNABLE);
                    break;
                }

                if (value >= 100) {
                    float rainsCm = (value / 10);
                    builder.append(String.format("%.1f", rainsCm)).append(" cm/24h");
                    builder.setSpan(typefaceSpanBold, 0, String.format("%.1f", rainsCm).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    valueText.setText(builder, TextView.BufferType.SPANNABLE);
                    break;
                }

                int rains24h = (int) (value + 0.5f);
                builder.append(String.valueOf(rains24h)).append(" mm/24h");
                builder.setSpan(typefaceSpanBold, 0, String.valueOf(rains24h).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                break;

            case 8:         /*visina snijega*/

                if (value == -1) {
                    builder.append(get("tragovi"));
                    builder.setSpan(typefaceSpanBold, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    valueText.setText(builder, TextView.BufferType.SPANNABLE);
                    break;
                }

                // Snow depth is truncated rather than rounded, so 12.9 shows as "12 cm".
                int snow = (int) value;
                builder.append(String.valueOf(snow)).append(" cm");
                builder.setSpan(typefaceSpanBold, 0, String.valueOf(snow).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                break;

            case 9:         /*UV indeks*/
                // The whole UV text, number and category word, is bold. The return skips the
                // time-line code below, so the fixed forecast text from setRowNumber stays.
                builder.append(formatUvIndex(value));
                builder.setSpan(typefaceSpanBold, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                valueText.setText(builder, TextView.BufferType.SPANNABLE);
                return;

            case 11:

                // For row 11, valueStr is a lookup key passed through get and lower-cased. A null
                // key hides the row, but execution still reaches the time-line code below.
                if (valueStr == null) {
                    setVisibility(GONE);
                } else {
                    setVisibility(VISIBLE);
                    valueStr = get(valueStr).toLowerCase();
                    builder.append(valueStr);
                    builder.setSpan(typefaceSpanBold, 0, valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    valueText.setText(builder, TextView.BufferType.SPANNABLE);
                }
                break;

            default:
                break;
        }


        // The hour comes from getTimeOfMesure, where midnight is shown as 24. Row 11 uses forecast
        // or calculated wording; in English and German it does not test whether the time was
        // today. Any language other than en or de falls to the Croatian form, where satiText
        // chooses the word form for the hour.
        if (Preferences.language().equals("en")) {

            if (rowNumber == 11) {
                measureTime.setText("Forecast at " + getTimeOfMesure(timestamp) + ":00 hours");
            } else {
                // measuredToday treats any day other than the current one as yesterday, whichever
                // date it actually was.
                if (measuredToday(timestamp)) {
                    measureTime.setText("Measured at " + getTimeOfMesure(timestamp) + ":00 hours");
                } else {
                    measureTime.setText("Measured yesterday at " + getTimeOfMesure(timestamp) + ":00 hours");
                }
            }
        } else if (Preferences.language().equals("de")) {

            if (rowNumber == 11) {
                measureTime.setText("Berechnet um " + getTimeOfMesure(timestamp) + ":00 Uhr");
            } else {
                if (measuredToday(timestamp)) {
                    measureTime.setText("Gemessen um " + getTimeOfMesure(timestamp) + ":00 Uhr");
                } else {
                    measureTime.setText("Gestern gemessen um " + getTimeOfMesure(timestamp) + ":00 Uhr");
                }
            }

        } else {

            String data = "Izmjereno ";

            if (rowNumber == 11) {
                data = "Izračunato ";
            }

            if (!measuredToday(timestamp)) {
                measureTime.setText(data + "jučer u " + getTimeOfMesure(timestamp) + " " + satiText(getTimeOfMesure(timestamp)));
            } else {
                measureTime.setText(data + " u " + getTimeOfMesure(timestamp) + " " + satiText(getTimeOfMesure(timestamp)));
            }

        }

    }

    /**
     * Thresholds: up to 2.5 low, (2.5, 5.5) moderate, [5.5, 7.5) high, [7.5, 10.5) very high, and
     * 10.5 and above extreme. The non-short-circuit & has no side effects here.
     */
    private String formatUvIndex(float value) {

        String intensity = get("nizak").toLowerCase();

        if (value > 2.5 & value < 5.5) {
            intensity = get("umjeren").toLowerCase();
        } else if (value >=5.5 & value < 7.5) {
            intensity = get("visok").toLowerCase();
        } else if (value >= 5.5 & value < 7.5) {
            intensity = get("visok").toLowerCase();
        } else if (value < 10.5 & value >= 7.5) {
            intensity = get("vrlo visok").toLowerCase();
        } else if (value >= 10.5) {
            intensity = get("ekstreman").toLowerCase();
        }

        // The number is value + 0.1 truncated, so 5.9 shows 6 while 5.8 shows 5. Its category
        // comes from the .5 thresholds, so 5.5 reads "5" with the high word.
        return String.valueOf((int) (value + 0.1f)) + " - " + intensity;
    }

    /**
     * When gmt is true, the Zagreb offset is subtracted: 2 hours in summer time, 1 otherwise.
     * Results below zero wrap by adding 24, so 0:30 in summer becomes 22:30. The hour is not
     * zero-padded but the minutes are, giving "6:05". The whole text is bold.
     */
    public void setSunriseOrSunset(int hours, int minutes, boolean gmt) {

        String minutes_s;

        if (gmt) {
            if (isSummerTime()) {
                hours -= 2;
            } else {
                hours -= 1;
            }

            if (hours < 0) {
               hours += 24;
            }
        }

        String hour_s = Integer.toString(hours);

        String min_s = Integer.toString(minutes);

        if (min_s.length() == 1) {
            minutes_s = "0" + min_s;
        } else {
            minutes_s = min_s;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(hour_s + ":" + minutes_s);
        if (gmt) {
            builder.append(" GMT");
        }
        builder.setSpan(typefaceSpanBold, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueText.setText(builder, TextView.BufferType.SPANNABLE);

        measureTime.setVisibility(VISIBLE);
        measureTime.setText(get("Izračunato vrijeme"));
    }

    /**
     * phaseNumber is a day index in the cycle, as produced by Util.getMoonPhaseForDay in
     * testMoonPhases. The phase name, the icon and the relative-day line are all derived from that
     * one index.
     */
    public void setMoonPhases(int phaseNumber) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getMoonPhaseText(phaseNumber));
        builder.setSpan(typefaceSpanBold, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueText.setText(builder, TextView.BufferType.SPANNABLE);
        measureIcon.setImageDrawable(getMoonPhaseIcon(phaseNumber));
        measureTime.setVisibility(VISIBLE);
        measureTime.setText(getMoonPhaseTextDaysOffset(phaseNumber));
    }

    /**
     * Uses the phase code and timestamp carried by Moon instead of a day index. The timestamp is
     * read as seconds, and the relative-day line is measured against selectedDate.
     */
    public void setMoonPhasesNew(Moon moon, LocalDate selectedDate) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getMoonPhaseTextNew(moon.getPhase()));
        builder.setSpan(typefaceSpanBold, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueText.setText(builder, TextView.BufferType.SPANNABLE);
        measureIcon.setImageDrawable(getMoonPhaseIconNew(moon.getPhase()));
        measureTime.setVisibility(VISIBLE);
        measureTime.setText(getMoonPhaseTextDaysOffsetNew(moon.getTimestamp(), selectedDate));
    }

    /**
     * Codes "m", "p" and "u" map to their keys. Any other non-null code falls through to the
     * last-quarter key, and a null phase would throw on equals.
     */
    public static String getMoonPhaseTextNew(String phase) {
        if (phase.equals("m")) {
            return get("mlađak");
        } else if (phase.equals("p")) {
            return get("prva četvrt");
        } else if (phase.equals("u")) {
            return get("uštap");
        }

        return get("zadnja četvrt");
    }

    /**
     * English uses eight names: 3–5, 6–9, 10–12, 13–17, 18–20, 21–23 and 24–26, with new moon for
     * 0–2 and 27 and above. Other languages use four keys with wider windows: 4–11 first quarter,
     * 12–18 full, 19–25 last quarter, else new moon. So day 3 is a crescent in English but new
     * moon elsewhere.
     */
    private String getMoonPhaseText(int phaseNumber) {

        if (Preferences.language().equals("en")) {
            if (phaseNumber > 2 & phaseNumber < 27) {

                if (phaseNumber <= 5) {
                    return "waxing crescent";
                } else if (phaseNumber <= 9) {
                    return "first quarter";
                } else if (phaseNumber <= 12) {
                    return "waxing gibbous";
                } else if (phaseNumber <= 17) {
                    return "full moon";
                } else if (phaseNumber <= 20) {
                    return "vaning gibbous";
                } else if (phaseNumber <= 23) {
                    return "last quarter";
                } else {
                    return "vaning crescent";
                }

            } else {
                return "new moon";
            }

        } else {
            if (phaseNumber > 3 & phaseNumber < 26) {

                if (phaseNumber <= 11) {
                    return get("prva četvrt");
                } else if (phaseNumber <= 18) {
                    return get("uštap");
                } else {
                    return get("zadnja četvrt");
                }

            } else {
                return get("mlađak");
            }
        }
    }

    /**
     * Logs, under tag "xxx", the date, day index, phase name and offset text for 120 consecutive
     * days, from 60 days before now to 59 after, in Zagreb time. It always returns 0.
     */
    public int testMoonPhases() {
        DateTime dt = DateTime.now(DateTimeZone.forID("Europe/Zagreb"));

        DateTimeFormatter fmt = DateTimeFormat.forPattern("d.M.yyyy");

        for (int i = -60; i < 60; i++) {
            DateTime newDateTime = dt.plusDays(i);

            int phaseNumber = Util.getMoonPhaseForDay(newDateTime);

            String phase = getMoonPhaseText(phaseNumber);

            String offset = getMoonPhaseTextDaysOffset(phaseNumber);

            String log = String.format("%s phase: %s, %s - %s", fmt.print(newDateTime), String.valueOf(phaseNumber), phase, offset);
            Log.d("xxx", log);
        }

        return 0;
    }

    /**
     * A positive value means the phase is that many days in the past. Zero or negative values are
     * upcoming, with the sign flipped, so −3 gives "za 3 dana" in Croatian. Only "hr" gets
     * Croatian; any other language reaching here gets German wording.
     */
    private String days_offset(int days) {
        if (Preferences.language().equals("hr")) {
            if (days > 0) {
                return "prije " + String.valueOf(days) + " dana";
            } else {
                return "za " + String.valueOf(-days) + " dana";
            }
        } else {
            if (days > 0) {
                return "vor " + String.valueOf(days) + " Tagen";
            } else {
                return "für " + String.valueOf(-days) + " Tage";
            }
        }
    }

    /**
     * Seconds are turned into milliseconds and read as a local date and time in the default zone.
     * A phase on selectedDate, the day before or the day after gets a relative key, and any other
     * date is printed as d.M.yyyy. The H:mm time is always appended, so a phase at 14:05 on the
     * following day gives the tomorrow key plus " 14:05".
     */
    public static String getMoonPhaseTextDaysOffsetNew(long timestamp, LocalDate selectedDate) {
        LocalDateTime phaseTime = new LocalDateTime(timestamp * 1000L);

        DateTimeFormatter fmt = DateTimeFormat.forPattern("d.M.yyyy");
        LocalDate phaseDate = new LocalDate(phaseTime);

        String dateString = fmt.print(phaseDate);

        if (selectedDate.compareTo(phaseDate) == 0) {
            dateString = get("danas");    // today
        } else if (selectedDate.minusDays(1).compareTo(phaseDate) == 0) {
            dateString = get("jučer");  // yesterday
        } else if (selectedDate.plusDays(1).compareTo(phaseDate) == 0) {
            dateString = get("sutra");    // tomorrow
        }

        DateTimeFormatter timeFmt = DateTimeFormat.forPattern("H:mm");

        dateString += " " + timeFmt.print(phaseTime);

        return dateString;

    }

    /**
     * English goes to a fixed table. Otherwise the day index falls into the same four windows as
     * getMoonPhaseText, and each window measures the distance to its reference day, with positive
     * meaning past. For example, 11 gives 11 − 8 = 3 days ago, and 5 gives −3, three days ahead.
     */
    private String getMoonPhaseTextDaysOffset(int phaseNumber) {

        if (Preferences.language().equals("en")) {
            return getMoonPhaseTextDaysOffsetEN(phaseNumber);
        }


        if (phaseNumber > 3 & phaseNumber < 26) {

            if (phaseNumber <= 11) {

                if (phaseNumber == kFirstQuarterPhase) {
                    return get("danas");        // today
                } else if (phaseNumber == 7) {
                    return get("sutra");    // tomorrow
                } else if (phaseNumber == 9) {
                    return get("jučer");    // yesterday
                }

                return days_offset(phaseNumber - kFirstQuarterPhase);
            } else if (phaseNumber <= 18) {

                if (phaseNumber == kFullMoonPhase) {
                    return get("danas");        // today
                } else if (phaseNumber == 14) {
                    return get("sutra");    // tomorrow
                } else if (phaseNumber == 16) {
                    return get("jučer");    // yesterday
                }

                return days_offset(phaseNumber - kFullMoonPhase);
            } else  {

                if (phaseNumber == kLastQuarterPhase) {
                    return get("danas");        // today
                } else if (phaseNumber == 21) {
                    return get("sutra");    // tomorrow
                } else if (phaseNumber == 23) {
                    return get("jučer");    // yesterday
                }

                // Days 19 and 20 lie before the last-quarter day. Their text is built directly in
                // Croatian rather than through days_offset.
                if (phaseNumber < kLastQuarterPhase) {
                    return "za " + String.valueOf(kLastQuarterPhase - phaseNumber) + " dana";
                }

                return days_offset(phaseNumber - kLastQuarterPhase);
            }
        } else if (phaseNumber == kNewMoonPhase) {
            return get("danas");      // today
        } else if (phaseNumber == 29) {
            return get("sutra");  // tomorrow
        } else if (phaseNumber == 1) {
            return get("jučer");  // yesterday
        } else if (phaseNumber <= 6) {
            return days_offset(phaseNumber);
        } else {
            // Days 26–28 subtract 30 to give a negative, upcoming count: 27 becomes −3, three days
            // ahead.
            return days_offset(phaseNumber - 30);   // new moon
        }
    }

    /**
     * Same code mapping as getMoonPhaseTextNew, with the last-quarter icon as the fallback for any
     * other code.
     */
    private Drawable getMoonPhaseIconNew(String phase) {
        if (phase.equals("m")) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_1);
        } else if (phase.equals("p")) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_3);
        } else if (phase.equals("u")) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_5);
        }

        return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_7);
    }

    /**
     * Eight day ranges pick the icons. Anything else, including 0–2, 28, 29 and out-of-range
     * numbers, gets icon 1.
     */
    private Drawable getMoonPhaseIcon(int phaseNumber) {
        if (phaseNumber >= 3 & phaseNumber <= 6) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_2);
        } else if (phaseNumber >= 7 & phaseNumber <= 9) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_3);
        } else if (phaseNumber >= 10 & phaseNumber <= 12) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_6);
        } else if (phaseNumber >= 13 & phaseNumber <= 17) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_5);
        } else if (phaseNumber >= 18 & phaseNumber <= 20) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_4);
        } else if (phaseNumber >= 21 & phaseNumber <= 23) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_7);
        } else if (phaseNumber >= 24 & phaseNumber <= 27) {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_8);
        } else {
            return ContextCompat.getDrawable(context, R.drawable.icon_moon_phase_1);
        }
    }

    /**
     * time is in milliseconds. Both instants are reduced to calendar dates in the default time
     * zone, so the time of day is ignored.
     */
    private boolean measuredToday(long time) {

        DateTime measuredTime = new DateTime(time);
        DateTime currentTime = new DateTime();

        return measuredTime.toLocalDate().equals(currentTime.toLocalDate());
    }

    /**
     * The hour is read in the default time zone. Hour 0 is reported as 24, so a reading taken at
     * 00:40 shows as 24:00.
     */
    public int getTimeOfMesure(long time) {

        int hour = new DateTime(time).getHourOfDay();

        if (hour == 0) {
            return 24;
        } else {
            return hour;
        }

    }


    /**
     * The current instant is checked against the Zagreb zone, and a non-standard offset means
     * summer time. Any exception, for example an unknown zone ID, leaves the result false.
     */
    public boolean isSummerTime() {

        boolean summer = false;

        try {
            summer = !(DateTimeZone.forID("Europe/Zagreb").isStandardOffset(System.currentTimeMillis()));
        } catch (Exception e) {
            // treated as standard time
        }

        return summer;
    }

    /**
     * Only flips the stored preference. The shown text changes at the next setValueText call for
     * this row.
     */
    @Override
    public void onClick(View v) {

        if (rowNumber == 1) {
            Preferences.setWindKmh(!Preferences.windKmh());
        }

    }

    /**
     * Fixed English text per day index 0–29. Any other index returns an empty string.
     */
    private String getMoonPhaseTextDaysOffsetEN(int phaseNumber) {

        switch (phaseNumber) {

            case 0:
                return "today";
            case 1:
                return "yesterday";
            case 2:
                return "two days ago";
            case 3:
                return "tomorrow";
            case 4:
                return "today";
            case 5:
                return "yesterday";
            case 6:
                return "in 2 days";
            case 7:
                return "tomorrow";
            case 8:
                return "today";
            case 9:
                return "yesterday";
            case 10:
                return "tomorrow";
            case 11:
                return "today";
            case 12:
                return "yesterday";
            case 13:
                return "in two days";
            case 14:
                return "tomorrow";
            case 15:
                return "today";
            case 16:
                return "yesterday";
            case 17:
                return "two days ago";
            case 18:
                return "tomorrow";
            case 19:
                return "today";
            case 20:
                return "yesterday";
            case 21:
                return "tomorrow";
            case 22:
                return "today";
            case 23:
                return "yesterday";
            case 24:
                return "tomorrow";
            case 25:
                return "today";
            case 26:
                return "yesterday";
            case 27:
                return "in three days";
            case 28:
                return "in two days";
            case 29:
                return "tomorrow";
            default:
                return "";
        }

    }
    /**
     * Chooses the Croatian word form for an hour count: 1 and 21 give "sat", 2–4 and 22–24 give
     * "sata", and all other values give "sati". For example, 13 gives "sati" and 24 gives "sata".
     */
    public String satiText(int sati)
    {
        String text = "sati";

        if (sati == 1 || sati == 21) {
            text = "sat";
        } else if (sati == 2 || sati == 3 || sati == 4 || sati == 22 || sati == 23 || sati == 24) {
            text = "sata";
        }

        return text;
    }

}
