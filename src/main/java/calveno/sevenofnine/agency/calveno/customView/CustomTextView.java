/*
 * A TextView that takes its typeface and text colour from the custom typeface and fontColor XML
 * attributes. Every constructor runs applyCustomFont, which reads both attributes, maps the
 * typeface number to one of three asset fonts and applies the font and the colour. Loaded Typeface
 * objects go into a static cache keyed by asset path and shared by all instances, so each font
 * that loads is read from assets only once.
 */
package calveno.sevenofnine.agency.calveno.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import calveno.sevenofnine.agency.calveno.R;

import java.util.Hashtable;

public class CustomTextView
    extends TextView {

    public final static String FONT_ROBOTO_CONDENSED_LIGHT = "fonts/RobotoCondensed-Light.ttf";
    public final static String FONT_ROBOTO_BLACK = "fonts/Roboto-Black.ttf";
    public final static String FONT_OPEN_SANS_REGULAR = "fonts/OpenSans-Regular.ttf";

    /**
     * Hashtable synchronizes each call, but two threads that miss at the same time may both load
     * the same font, and the later put wins.
     */
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();


    public CustomTextView(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {

        // A missing attribute falls back to the defaults below: typeface 0 and white text.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        int typeface = a.getInt(R.styleable.CustomTextView_typeface, 0);
        int fontColor = a.getColor(R.styleable.CustomTextView_fontColor, getResources().getColor(android.R.color.white));
        a.recycle();

        Typeface customFont = selectTypeface(context, typeface);
        setTypeface(customFont);
        setTextColor(fontColor);
    }

    private Typeface selectTypeface(Context context, int typeface) {
        // 0 and any unmapped number fall back to Open Sans Regular, the same font as 2.
        switch (typeface) {
            case 1:
                return get(FONT_ROBOTO_BLACK, context);
            case 2:
                return get(FONT_OPEN_SANS_REGULAR, context);
            case 3:
                return get(FONT_ROBOTO_CONDENSED_LIGHT, context);
            default:
                return get(FONT_OPEN_SANS_REGULAR, context);
        }
    }

    /**
     * Returns null when the asset cannot be loaded. The failure is not cached, so the next call
     * tries to load it again.
     */
    public static Typeface get(String name, Context context) {
        Typeface tf = fontCache.get(name);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }
}
