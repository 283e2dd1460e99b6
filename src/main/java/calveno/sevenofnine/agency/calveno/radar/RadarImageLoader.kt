/*
 * Fetches radar frame bitmaps with Glide for a requested time and reports each outcome to
 * RadarPresenter.imageReady. getImage records the pending time in imageTimeToLoad and starts one
 * request at a time. Results and errors come back through imageLoaded and imageLoadError, which
 * drop anything that does not match the pending time. The last result is kept in loadedImage, so a
 * repeat request is answered without fetching. In going-back-in-time mode a failed fetch is
 * retried 15 minutes earlier until an image loads or the search passes one hour.
 */
package calveno.sevenofnine.agency.calveno.radar

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import calveno.sevenofnine.agency.calveno.C
import calveno.sevenofnine.agency.calveno.MeteoApp
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Sentinel for a time that is neither pending nor loaded.
 */
private val invalidTime = DateTime(2000, 1, 1, 1, 1)
private val dtFormatter = DateTimeFormat.forPattern("yyyyMMddHHmm")

class RadarImageLoader(
    private val presenter: RadarPresenter
) {
    private var imageTimeToLoad = invalidTime
    private var loadedImage = RadarImage(invalidTime, null, null)
    private var target: GlideTarget? = null
    private var goingBackInTime: Boolean = false
    private var goingBackInTimeStart: DateTime = invalidTime

    fun start() {
        goingBackInTime = false
    }

    fun stop() {
        cancelLoading()
        imageTimeToLoad = invalidTime
        loadedImage = RadarImage(invalidTime, null, null)
    }

    private fun cancelLoading() {
        target?.cancel()
        if (target != null) {
            Glide.clear(target)
            target = null
        }
    }

    // Ignores a time already in flight, and reuses the last result only if it was for that time
    // and did not fail, so failed frames are fetched again.
    fun getImage(time: DateTime, goingBackInTime: Boolean = false) {
        if (imageTimeToLoad == time) {
            return
        }

        if (loadedImage.time == time && !loadedImage.failed()) {
            presenter.imageReady(loadedImage)
            return
        }

        imageTimeToLoad = time
        this.goingBackInTime = goingBackInTime
        goingBackInTimeStart = time
        startImageFetch(time)
    }

    private fun startImageFetch(time: DateTime) {
        // Only one Glide target is kept, so the previous request is cleared before a new one
        // starts.
        cancelLoading()
        val url = C.RADAR_BASE_URL + dtFormatter.print(time) + ".png"
        val requestBuilder = Glide.with(MeteoApp.instance!!).load(url)
            .asBitmap()


        requestBuilder.format(DecodeFormat.PREFER_ARGB_8888)
        val target = GlideTarget(this, time)
        requestBuilder.into(target)
        this.target = target

    }

    fun imageLoadError(time: DateTime, error: String) {
        if (time != imageTimeToLoad) {
            return
        }

        if (goingBackInTime) {
            // find next one, up until 1 hour back
            val nextToTime = imageTimeToLoad.minusMinutes(15)
            // Minutes between the first requested time and the candidate. Starting at 12:00, it
            // tries 11:45, 11:30, 11:15 and 11:00; the next step, 10:45, is 75 minutes back and
            // ends the search with the error.
            val timeDiff = (goingBackInTimeStart.millis - nextToTime.millis) / 60000
            if (timeDiff <= 60) {
                imageTimeToLoad = nextToTime
                startImageFetch(nextToTime)
                return
            }
        }

        imageTimeToLoad = invalidTime
        loadedImage = RadarImage(time, null, error)
        presenter.imageReady(loadedImage)
    }

    fun imageLoaded(time: DateTime, radarimage: Bitmap) {
        if (time != imageTimeToLoad) {
            return
        }

        imageTimeToLoad = invalidTime

        loadedImage = RadarImage(time, radarimage, null)

        // True when the image came from an earlier fallback time rather than the one first asked
        // for, which tells the presenter to rebuild its timeline.
        val unfinishedStart = goingBackInTime && time != goingBackInTimeStart
        goingBackInTime = false

        presenter.imageReady(loadedImage, unfinishedStart)
    }
}
