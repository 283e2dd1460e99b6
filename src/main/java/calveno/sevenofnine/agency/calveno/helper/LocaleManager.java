package calveno.sevenofnine.agency.calveno.helper;

import android.content.Context;
import android.content.res.Configuration;

import calveno.sevenofnine.agency.calveno.Preferences;

import java.util.Locale;

/**
 * Applies the language chosen in the app (Preferences.language()) to a context.
 */
public class LocaleManager {

    /**
     * Returns a context whose resources use the chosen language. It also becomes the default
     * locale, so formatting follows it too.
     */
    public static Context setAppLanguage(Context context) {
        Locale locale = new Locale(Preferences.language());
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
