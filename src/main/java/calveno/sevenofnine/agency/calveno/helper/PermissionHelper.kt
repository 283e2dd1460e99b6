/*
 * Runs a single coarse-location request through Dexter from a shared singleton and reports the
 * outcome to one OnPermissionListener as granted, denied or blocked. checkLocationPermission
 * records the rationale flag, a weak activity reference and the listener, then starts the check.
 * Dexter calls back into this object's PermissionListener methods, which read that state. Because
 * the object is global, a later check replaces the listener and settings of an earlier one. Once
 * requests are refused, showGoToSettingsDialog sends the user to the app's system details page.
 */
package calveno.sevenofnine.agency.calveno.helper

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import calveno.sevenofnine.agency.calveno.MeteoApp
import calveno.sevenofnine.agency.calveno.R
import java.lang.ref.WeakReference

object PermissionHelper : PermissionListener {

    private val TAG = "PermissionHelper"
    private val locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION
    /**
     * Reset by each checkLocationPermission call and cleared once the rationale dialog has been
     * shown.
     */
    private var showRationale = true
    var permissionListener: OnPermissionListener? = null
    private var activityReference: WeakReference<Activity>? = null
    private var rationaleDialog: AlertDialog? = null

    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
        permissionListener?.onPermissionGranted()
    }

    override fun onPermissionRationaleShouldBeShown(
        permission: PermissionRequest?,
        token: PermissionToken?
    ) {
        // With the rationale turned off, the request is cancelled rather than continued.
        if (showRationale) {
            showRationaleDialog(token)
        } else {
            token?.cancelPermissionRequest()
        }
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
        // Uses the application's current activity rather than activityReference to ask whether a
        // rationale may still be shown.
        val currentActivity = MeteoApp.getInstance().currentActivity

        // No rationale after a refusal means the system will not prompt again, so the listener
        // hears blocked and can offer the settings route.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            currentActivity != null && !currentActivity.shouldShowRequestPermissionRationale(locationPermission)
        ) {
            permissionListener?.onPermissionBlocked()
        } else {
            permissionListener?.onPermissionDenied()
        }
    }

    fun showGoToSettingsDialog(context: Context, listener: OnGoToAppPermissionListener?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.location).setMessage(R.string.location_rationale_denied)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, which -> MeteoApp.getInstance().let {
            val packageUri = Uri.fromParts("package", it.packageName, null)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
            // The intent is started from the application context, which needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MeteoApp.getInstance().startActivity(intent)

            listener?.goToPermissions()
        } }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> listener?.onDenied() }
        builder.show()
    }

    fun showGoToSettingsDialog(context: Context) {
        showGoToSettingsDialog(context, null)
    }

    private fun showRationaleDialog(token: PermissionToken?) {
        // Skips building another dialog while one is still showing for a live activity.
        rationaleDialog?.let {
            if (it.isShowing && activityReference?.get() != null) return
        }

        val builder = AlertDialog.Builder(activityReference?.get())
        builder.setTitle(R.string.location).setMessage(R.string.location_rationale)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, which -> token?.continuePermissionRequest() }
        // Cancel stops the pending request and reports denied to the listener.
        builder.setNegativeButton(R.string.cancel) { dialog, which ->
            token?.cancelPermissionRequest()
            permissionListener?.onPermissionDenied()
        }

        rationaleDialog = builder.show()
        showRationale = false
    }

    fun checkLocationPermission(
        activity: Activity,
        showRationale: Boolean,
        permissionListener: OnPermissionListener?
    ) {
        this.showRationale = showRationale
        activityReference = WeakReference(activity)
        // Set before the check, as Dexter may answer within check() when the permission is
        // already decided.
        this.permissionListener = permissionListener

        Dexter.withActivity(activity)
            .withPermission(locationPermission)
            .withListener(this)
            .check()
    }

    /**
     * Reads the current grant state directly, without Dexter and without touching the listener.
     */
    fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(MeteoApp.getInstance(), locationPermission) ==
                PackageManager.PERMISSION_GRANTED
    }

    interface OnPermissionListener {
        fun onPermissionGranted()
        fun onPermissionDenied()
        fun onPermissionBlocked()
    }

    interface OnGoToAppPermissionListener {
        fun goToPermissions()
        fun onDenied()
    }
}
