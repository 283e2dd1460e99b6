/*
 * Pairs a radar frame time with its bitmap, or the error reported instead.
 */
package calveno.sevenofnine.agency.calveno.radar

import android.graphics.Bitmap
import org.joda.time.DateTime

data class RadarImage(val time: DateTime, val image: Bitmap?, val errorMessage: String?) {
    fun failed(): Boolean {
        return image == null && errorMessage != null
    }
}
