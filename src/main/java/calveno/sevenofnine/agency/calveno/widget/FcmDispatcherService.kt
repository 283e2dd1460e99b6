package calveno.sevenofnine.agency.calveno.widget

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import calveno.sevenofnine.agency.calveno.MeteoApp

class FcmDispatcherService : JobService() {

    override fun onStartJob(event: JobParameters?): Boolean {
        try {
            UpdateWidgetService.startWidgetsUpdate(MeteoApp.getInstance().applicationContext,
                    true, true, false, false)
        } catch (ex: Throwable) {
            throw ex
        }
        // False marks the job finished on return, so jobFinished is never needed.
        return false
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        // False means a stopped job is not retried.
        return false
    }
}
