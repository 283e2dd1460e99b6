/*
 * Gives every Application.ActivityLifecycleCallbacks method an empty body, so a subclass can
 * override only the lifecycle events it needs and still be registered as a full callback.
 */
package calveno.sevenofnine.agency.calveno.interfaceAdapters

import android.app.Activity
import android.app.Application
import android.os.Bundle

abstract class ActivityLifecycleCallbackAbstract : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }
}
