/*
 * Runs as a scheduled job that starts a widget update and, for a location-following widget, a
 * location service, then reports the job as already finished.
 */
package calveno.sevenofnine.agency.calveno.widget

import android.content.Intent
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import calveno.sevenofnine.agency.calveno.MeteoApp
import calveno.sevenofnine.agency.calveno.Preferences
import calveno.sevenofnine.agency.calveno.Util

class FcmDispatcherService : JobService() {

    override fun onStartJob(event: JobParameters?): Boolean {
        UpdateWidgetService.startWidgetsUpdate(MeteoApp.getInstance().applicationContext,
                true, true, false, false)
        // A widget that follows the location also gets a fresh fix.
        if (Util.hasLocationWidget(Preferences.getString("widgetCity", null)))
            startService(Intent(this, LocationChangeService::class.java))
        // False marks the job done, since both services are only started here, not awaited.
        return false
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        // False asks the dispatcher not to retry a stopped job.
        return false
    }
}
