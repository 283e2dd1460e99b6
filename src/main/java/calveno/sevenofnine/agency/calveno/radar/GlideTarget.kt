/*
 * Receives one bitmap load from Glide and reports the outcome to a RadarImageLoader, tagged with
 * the tile's DateTime so the owner can tell tiles apart. A null bitmap is reported as an error,
 * and once cancel clears the owner, later callbacks do nothing.
 */
package calveno.sevenofnine.agency.calveno.radar

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import org.joda.time.DateTime

class GlideTarget(private var owner: RadarImageLoader?, private val tileId: DateTime) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
        if(resource == null)
            owner?.imageLoadError(tileId, "Null bitmap")
        else owner?.imageLoaded(tileId, resource)
    }

    override fun onLoadFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
        super.onLoadFailed(e, errorDrawable)
        owner?.imageLoadError(tileId, "Failed to load")
    }

    fun cancel() {
        owner = null
    }

    fun getTime() : DateTime{
        return tileId
    }
}
