/*
 * Subclasses get a base context that is first localized by LocaleManager and then wrapped by
 * ViewPump before the framework attaches it, so both wrappers apply to every activity built on
 * this class.
 */
package calveno.sevenofnine.agency.calveno.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import calveno.sevenofnine.agency.calveno.helper.LocaleManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = LocaleManager.setAppLanguage(newBase);
        newBase = ViewPumpContextWrapper.wrap(newBase);
        super.attachBaseContext(newBase);
    }
}
