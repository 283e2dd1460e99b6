/*
 * Requests coarse location through Dexter, plus background location on Android Q and above, and
 * turns the combined result into granted, denied or blocked callbacks. checkLocationPermission
 * stores the rationale flag, the listener and a weak activity reference before starting the
 * request. Dexter then calls onPermissionRationaleShouldBeShown and onPermissionsChecked, which
 * read that state. needs_background decides whether background access is required for a grant on Q
 * and above. The settings dialog sends the user to the app's system details page once requests are
 * refused.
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
import android.util.Log
import androidx.core.content.ContextCompat
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import calveno.sevenofnine.agency.calveno.MeteoApp
import calveno.sevenofnine.agency.calveno.R
import java.lang.ref.WeakReference

class LocationPermissionHelper(val needs_background: Boolean) : MultiplePermissionsListener {

    private val TAG = "MultiPermissionHelper"

    private val FOREGROUND = Manifest.permission.ACCESS_COARSE_LOCATION;
    private val BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    // Android Q and above have separate background location and different flow
    private val singlePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

    /**
     * Reset by every checkLocationPermission call and cleared after the rationale dialog has been
     * shown once.
     */
    private var showRationale = true
    var permissionListener: OnPermissionListener? = null
    /**
     * Held weakly so a pending request does not keep a destroyed activity alive; get() may return
     * null.
     */
    private var activityReference: WeakReference<Activity>? = null
    private var rationaleDialog: AlertDialog? = null

    fun showGoToSettingsDialog(context: Context, listener: OnGoToAppPermissionListener?) {
        val builder = AlertDialog.Builder(context)

        var messageId: Int;

        // Holding foreground access means only background access is missing, so the
        // background-specific text is chosen.
        if (hasForegroundPermission())
            messageId = R.string.location_rationale_background_denied
        else
            messageId = R.string.location_rationale_denied;

        builder.setTitle(R.string.location).setMessage(messageId)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, which -> MeteoApp.getInstance().let {
            val packageUri = Uri.fromParts("package", it.packageName, null)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
            // Needed because the intent is started from the application context, not from an
            // activity.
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

    private fun showRationaleDialog(token: PermissionToken?, background: Boolean) {
        // Avoids stacking a second rationale dialog while one is still visible for a live
        // activity.
        rationaleDialog?.let {
            if (it.isShowing && activityReference?.get() != null) return
        }

        val builder = AlertDialog.Builder(activityReference?.get())

        var messageId = R.string.location_rationale;

        // Before Q, background access is not separate, so the general text is used even when
        // background is needed.
        if (background) {
            if (!singlePermission)
                messageId = R.string.location_rationale_background
        }

        builder.setTitle(R.string.location).setMessage(messageId)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, which -> token?.continuePermissionRequest() }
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
        this.permissionListener = permissionListener
        activityReference = WeakReference(activity)

        if (singlePermission) {
            Dexter.withActivity(activity).withPermissions(FOREGROUND).withListener(this)
                .withErrorListener {Log.d("Error occurred! ", it.toString())}.check();
        }
        else {
            Dexter.withActivity(activity).withPermissions(FOREGROUND, BACKGROUND).withListener(this)
                .withErrorListener {Log.d("Error occurred! ", it.toString())}.check();
        }
    }

    fun hasForegroundPermission(): Boolean {
        return ContextCompat.checkSelfPermission(MeteoApp.getInstance(), FOREGROUND) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun hasBackgroundPermission(): Boolean {
        if (singlePermission)
            return hasForegroundPermission();

        return ContextCompat.checkSelfPermission(MeteoApp.getInstance(), BACKGROUND) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {

        var backgroundGranted = false
        var foregroundGranted = false
        // Collects which of the two permissions came back granted. Before Q only FOREGROUND is
        // requested, so backgroundGranted stays false there.
        report?.grantedPermissionResponses?.forEach{
            if (it.permissionName == BACKGROUND) {
                backgroundGranted = true
            } else if (it.permissionName == FOREGROUND) {
                foregroundGranted = true
            }
        }

        // A background grant always means success. Otherwise the result is a failure on Q and
        // above with needs_background, or whenever foreground was refused. For example, foreground
        // granted but background refused on Q with needs_background gives denied or blocked.
        // Before Q, a granted foreground falls through to granted.
        if (backgroundGranted)
            permissionListener?.onPermissionGranted()
        else if ((!singlePermission && needs_background) || !foregroundGranted) {
            val currentActivity = activityReference?.get();

            // A false rationale answer after a refusal means the system will no longer prompt, so
            // it is reported as blocked; only the foreground permission is tested here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && currentActivity != null && !currentActivity.shouldShowRequestPermissionRationale(FOREGROUND)) {
                permissionListener?.onPermissionBlocked()
            } else {
                permissionListener?.onPermissionDenied()
            }
        } else
            permissionListener?.onPermissionGranted()
    }

    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<PermissionRequest>?,
        token: PermissionToken?
    ) {
        // With the rationale turned off the request still continues, so the system prompt appears
        // anyway.
        if (showRationale) {
            showRationaleDialog(token, needs_background)
        } else {
            token?.continuePermissionRequest()
        }
    }

    fun hasLocationPermission(): Boolean {
        // Background access counts only where it is separate (Q and above) and required.
        if (needs_background && !singlePermission)
            return hasBackgroundPermission();

        return hasForegroundPermission();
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
