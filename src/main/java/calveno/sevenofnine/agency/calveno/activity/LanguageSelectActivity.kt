/*
 * Shows a one-time language picker on first launch and otherwise forwards straight to
 * MainActivity. onCreate sends returning users away before any layout is inflated. On first launch
 * it wires three buttons to languageSelected, which stores a language code in Preferences and
 * hands off to TutorialActivity. A full-page-view audience event is sent each time the picker is
 * shown.
 */
package calveno.sevenofnine.agency.calveno.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent
import calveno.sevenofnine.agency.calveno.Preferences
import calveno.sevenofnine.agency.calveno.R
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class LanguageSelectActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetCityId = intent.getStringExtra("widgetCityId")
        // Returning users skip the picker. The widget city id from the launching intent is passed
        // on, and return stops the layout from being set up for an activity that is already
        // finishing.
        if (!Preferences.isFirstTime()) {
            MainActivity.newActivity(this, widgetCityId)
            finish()
            return
        }
        hideStatusBar()
        setContentView(R.layout.activity_language)
        val buttons = listOf(
            findViewById<Button>(R.id.lang_de),
            findViewById(R.id.lang_en),
            findViewById(R.id.lang_hr)
        )
        buttons.forEach { button ->
            button.setOnClickListener {
                languageSelected(button)
            }
        }
        sendGemiusEvent()
    }

    private fun sendGemiusEvent() {
        val audienceEvent = AudienceEvent(this)
        audienceEvent.scriptIdentifier = "YOUR_GEMIUS_SCRIPT_IDENTIFIER"
        audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW)
        audienceEvent.sendEvent()
    }

    private fun languageSelected(button: Button) {
        // Matches by identity against views looked up again, so any button other than the de and
        // en ones falls through to hr.
        when (button) {
            findViewById<Button>(R.id.lang_de) -> {
                Preferences.setLanguage("de")
            }
            findViewById<Button>(R.id.lang_en) -> {
                Preferences.setLanguage("en")
            }
            else -> {
                Preferences.setLanguage("hr")
            }
        }
        TutorialActivity.newActivity(this, null)
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private fun hideStatusBar() {
        window.setWindowAnimations(0)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
