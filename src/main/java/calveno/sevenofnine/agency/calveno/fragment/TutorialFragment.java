/*
 * Shows one page of a four-page intro, choosing the phone image, title and text by the
 * "PageNumber" argument and the selected language. English and German have their own texts, and
 * any other language setting gets the Croatian set. Page 0 starts with its title and subtitle
 * hidden until animText fades them in. On screens that are short relative to the phone artwork,
 * the image is re-laid out pinned to the bottom centre. translatePhoneImg and animText are public
 * for the host to drive the page's motion and text reveal, and both need onCreateView to have run
 * first.
 */
package calveno.sevenofnine.agency.calveno.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;

public class TutorialFragment extends Fragment {

    /**
     * Page index 0 to 3. A larger value shows the fourth image with empty title and text.
     */
    private int fragmetNumber = 0;
    private ImageView phoneImg;
    private TextView title, subTitle;

    public TutorialFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        // Bundle.getInt returns 0 when the key is missing, so an absent page number is treated as
        // the first page.
        fragmetNumber = getArguments().getInt("PageNumber");

        phoneImg = (ImageView) rootView.findViewById(R.id.phone_image);
        title = (TextView) rootView.findViewById(R.id.title);
        subTitle = (TextView) rootView.findViewById(R.id.subtitle);
        // Only the first page hides its texts, leaving animText to reveal them.
        if(fragmetNumber == 0){
            subTitle.setVisibility(View.INVISIBLE);
            title.setVisibility(View.INVISIBLE);
        }
        setTitle(title, fragmetNumber);
        setText(subTitle, fragmetNumber);
        setPhoneImage(phoneImg, fragmetNumber);

        // The third slide serves as the reference phone height and is converted from pixels to dp
        // before comparison.
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.intro_slide_3, null);
        int phoneHeight = (int) MeteoApp.convertPixelsToDp(getActivity(), d.getIntrinsicHeight());
        int screenHeight = MeteoApp.getScreenHeight(getActivity());
        // Integer division, so the relayout happens whenever the screen is less than twice the
        // phone height. For example, 700 / 400 = 1, which triggers it, while 800 / 400 = 2 does
        // not.
        if((screenHeight / phoneHeight) < 2 ) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

            // Top padding of screenHeight / 1.6 pushes the image down inside its bottom-aligned
            // view; for example, a height of 700 gives a padding of 437.
            phoneImg.setPadding(0, (int) (screenHeight / 1.6), 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            phoneImg.setLayoutParams(params);
        }

        return rootView;
    }
    /**
     * Language "en" picks the _eng slides, "de" the _ger slides, and anything else the default
     * slides. Positions 0 to 2 map to slides 1 to 3, and any other position gets slide 4.
     */
    private void setPhoneImage(ImageView img, int position){
        int resourceId = Preferences.language().equals("en") ?
                    position == 0 ? R.drawable.intro_slide_1_eng :
                        position == 1 ? R.drawable.intro_slide_2_eng :
                            position == 2 ? R.drawable.intro_slide_3_eng :
                                R.drawable.intro_slide_4_eng
                :
                    Preferences.language().equals("de")
                        ?
                        position == 0 ? R.drawable.intro_slide_1_ger :
                            position == 1 ? R.drawable.intro_slide_2_ger :
                                position == 2 ? R.drawable.intro_slide_3_ger :
                                    R.drawable.intro_slide_4_ger
                        :
                        position == 0 ? R.drawable.intro_slide_1 :
                            position == 1 ? R.drawable.intro_slide_2 :
                                position == 2 ? R.drawable.intro_slide_3 :
                                    R.drawable.intro_slide_4;


        img.setImageResource(resourceId);
    }
    /**
     * Returns the paragraph for positions 0 to 3 in the selected language; any other position sets
     * an empty string.
     */
    private void setText(TextView t, int position){
         String text = Preferences.language().equals("en") ?
                        position == 0 ? "HRT Meteo is a weather forecasting application, which provides measured and predicted meteorological data based on the subjective estimates of our experienced meteorologists." :
                                position == 1 ? "The measured data are provided by the National Meteorological and Hydrological Service, the national authority for meteorology, which is also the relevant national institution for providing extreme weather warnings." :
                                        position == 2 ? "Warnings, as well as predictions of the prevailing and/or significant changes in the weather, wind and temperature, are the result of the subjective analysis and decisions of our experienced meteorologists." :
                                                position == 3 ? "Along with this application, most of the data is also available on other easily accessible HRT media platforms, where you can view or listen to our meteorologists who prepare forecasts and severe weather warnings." :
                                                        ""
                                        :
                                        Preferences.language().equals("de") ?
                                                position == 0 ? "HRT Meteo ist eine Applikation, um aktuelle meteorologische Daten, gemessen und prognostiziert zu erfahren; und das basierend auf subjektiven Sch\u00e4tzungen von erfahrenen Meteorologen.\n" :
                                                        position == 1 ? "Die Messdaten stammen von den Wetterstationen des Nationalen Hydrometeorologischen Instituts, der nationalen Autorit\u00e4t f\u00fcr Meteorologie, die auch zust\u00e4ndig f\u00fcr Warnungen vor gef\u00e4hrlichen Wettererscheinungen ist." :
                                                                position == 2 ? "Warnungen sowie Wettervorhersagen der Anzeichen des vorherrschenden und / oder signifikanten Wetters, des Windes und der Lufttemperatur sind das Ergebnis von subjektiven Analysen und  Entscheidungen des Meteorologen." :
                                                                        position == 3 ? "Au\u00dfer hier sind die meisten Daten auch auf anderen HRT-Medienplattformen sichtbar, wo auch Meteorologen geh\u00f6rt werden, die Wetterprognosen und Warnungen erstellen." :
                                                                                ""
                                                :
                                                position == 0 ? "HRT Meteo je aplikacija za spoznaju aktualnih meteorolo\u0161kih podataka, i izmjerenih i prognoziranih, i to na temelju subjektivnih procjena iskusnih meteorologa." :
                                                        position == 1 ? "Izmjereni podaci su s postaja Dr\u017eavnog hidrometeorolo\u0161kog zavoda, nacionalnog autoriteta za meteorologiju, nadle\u017enog i za upozorenja na opasne vremenske pojave." :
                                                                position == 2 ? "Upozorenja, kao i prognoze znakova prevladavaju\u0107eg i/ili zna\u010dajnog vremena, vjetra i temperature zraka rezultat su subjektivne analize i odluke meteorologa." :
                                                                        position == 3 ? "Osim ovdje, ve\u0107ina podataka vidljiva je i na ostalim medijskim platformama HRT-a, gdje se mogu \u010duti i vidjeti meteorolozi koji pripremaju prognoze i upozorenja.\n" :
                                                                                "";
         t.setText(text);
    }
    /**
     * Same language and position choice as setText, with an empty title for positions outside 0 to
     * 3.
     */
    private void setTitle(TextView t, int position){
         String text = Preferences.language().equals("en") ?
                        position == 0 ? "EXPERIENCED METEOROLOGISTS" :
                            position == 1 ? "RELIABLE SOURCES" :
                                position == 2 ? "TIMELY DATA" :
                                    position == 3 ? "ON ALL PLATFORMS" :
                                        ""
                         :
                         Preferences.language().equals("de") ?
                            position == 0 ? "ERFAHRENE METEOROLOGEN" :
                                position == 1 ? "GEPR\u00dcFTE QUELLEN" :
                                    position == 2 ? "RECHTZEITIGE DATEN" :
                                        position == 3 ? "AUF ALLEN PLATTFORMEN" :
                                            ""
                         :
                            position == 0 ? "ISKUSNI METEOROLOZI" :
                                position == 1 ? "PROVJERENI IZVORI" :
                                    position == 2 ? "PRAVOVREMENI PODACI" :
                                        position == 3 ? "NA SVIM PLATFORMAMA" :
                                            "";
        t.setText(text);


    }

    /**
     * Before onCreateView the image is null, so this does nothing.
     */
    public void translatePhoneImg(float percent){
        if(phoneImg == null){
            return;
        }
        // Offset is one fifth of the height scaled by (1 − percent), using integer division for
        // the fifth. With height 500, percent 0 gives 100, 0.5 gives 50 and 1 gives 0.
        phoneImg.setTranslationY((phoneImg.getHeight() / 5) - (percent*(phoneImg.getHeight() / 5)));
    }

    /**
     * Requires onCreateView to have run, since title and subTitle are set there.
     */
    public void animText(){

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_text);

        // Both views share one Animation instance, so they fade in together from a single start.
        title.setAnimation(anim);
        subTitle.setAnimation(anim);

        anim.start();
        // The views are made visible right after the animation starts, which matters for page 0
        // where they began invisible.
        subTitle.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);

    }

}
