/*
 * Drives the radar screen: it builds the hourly timeline, asks RadarImageLoader for frames, and
 * pushes each arrived frame, slider position and rainfall amount at the map centre to the
 * RadarView. start must run first, because it fills selectedTime and radarTimes, and user actions
 * are ignored while started is false. Playback is paced by arrivals: imageReady posts the next
 * frame one second after each image arrives, on a main-looper Handler, and stopPlayback clears
 * those posts. If the first image was found earlier than requested, the timeline is rebuilt around
 * it.
 */
package calveno.sevenofnine.agency.calveno.radar

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class RadarPresenter( val view: RadarView) : RadarPresenterInterface {
    private lateinit var selectedTime: DateTime
    private val radarTimes = mutableListOf<DateTime>()
    private var playing = false
    private var loadedImage: RadarImage? = null
    private var started: Boolean = false
    /**
     * Time of the last accepted play press, used for the 200 ms debounce.
     */
    private var playDebounce = DateTime(2000, 1, 1, 1, 1)

    private var mapCenterPosition = LatLng(0.0, 0.0)
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val radarImageLoader by lazy { RadarImageLoader(this) }

    override fun start() {
        if (started) {
            return
        }

        playing = false

        prepareTimes()
        view.setTimeline(radarTimes)

        view.playing(false)

        radarImageLoader.start()

        started = true

        // get image
        view.setTimeLoading(selectedTime)
        // The newest slot may not be published yet, so the loader may walk back to an older frame.
        radarImageLoader.getImage(selectedTime, goingBackInTime = true)
    }

    override fun stop() {
        if (!started) {
            return
        }

        stopPlayback()

        radarImageLoader.stop()

        loadedImage = null

        started = false
    }

    override fun seekbarSelected() {
        stopPlayback()
    }

    override fun destroy() {
        if (started) {
            stop()
        }
    }

    override fun timeSelected(time: DateTime) {
        if (!started) {
            return
        }
        stopPlayback()
        view.setSelectedTime(time)

        selectedTime = time
        radarImageLoader.getImage(selectedTime)
    }

    override fun playPressed() {
        if (!started) {
            return
        }

        val now = DateTime.now()
        if (now.millis - playDebounce.millis < 200) {
            return
        }

        playDebounce = now

        if (playing) {
            stopPlayback()
        } else {
            startPlayback()
        }
    }

    override fun seekTo(i: Int) {
        if (!started) {
            return
        }

        stopPlayback()

        // Maps the slider percent to an age in whole 15-minute steps over three hours: i=0 gives
        // 180 minutes, i=50 gives 90 and i=100 gives 0, while i=99 still gives 15 because of
        // integer division.
        val minutesOld = (12 - (i * 12) / 100) * 15
        val wantedTime = selectedTime.minusMinutes(minutesOld)
        if (wantedTime == loadedImage?.time) {
            return
        }

        view.setTimeLoading(wantedTime)
        radarImageLoader.getImage(wantedTime)
    }

    override fun mapMovedTo(centerPos: LatLng) {
        // Stored even when stopped, so the next imageReady reads rainfall at the current centre.
        mapCenterPosition = centerPos
        if (!started) {
            return
        }
        updateRainfall(centerPos)
    }

    private fun startPlayback() {
        if (playing) {
            return
        }
        if (loadedImage == null) {
            return
        }
        playing = true
        view.playing(true)
        playNextFrame()
    }

    private fun playNextFrame() {
        // Example: with selectedTime 12:00, a frame at 11:45 leads to 12:00, and a frame at 12:00
        // wraps to 09:00, the start of the three-hour window.
        var nextTime = loadedImage!!.time.plusMinutes(15)
        if (nextTime > selectedTime) {
            nextTime = selectedTime.minusHours(3)
        }
        radarImageLoader.getImage(nextTime)
    }

    private fun stopPlayback() {
        if (!playing) {
            return
        }
        handler.removeCallbacksAndMessages(null)

        view.playing(false)

        playing = false
    }

    fun imageReady(image: RadarImage, unfinishedGoingBackInTime: Boolean = false) {
        if (!started) {
            return
        }

        if (unfinishedGoingBackInTime) {
            stopPlayback()

            // rebuild the timeline around the image that was found
            prepareTimes(image.time)
            view.setTimeline(radarTimes)
        }

        loadedImage = image
        view.setRadarImage(image)

        updateRainfall(mapCenterPosition)

        if (playing) {
            // The next frame is scheduled only after this one arrives, so slow loads lengthen the
            // interval instead of piling up requests.
            scheduleNextPlaybackFrame()
        }

        setProgress(image.time, selectedTime)
    }


    private fun scheduleNextPlaybackFrame() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            if (started && playing) {
                playNextFrame()
            }
        }, 1000)
    }

    private fun setProgress(radarTime: DateTime, selectedTime: DateTime) {
        // Example: a frame 90 minutes older than selectedTime is 5400 s old, giving
        // 100*(10800-5400)/10800 = 50 percent, the inverse of seekTo.
        val secsOld = (selectedTime.millis - radarTime.millis) / 1000
        val secsTotal: Long = (60 * 60 * 3).toLong()
        val percentage = (100 * (secsTotal - secsOld) / secsTotal).toInt()
        view.setSliderPosition(percentage)
    }

    private fun updateRainfall(centerPos: LatLng): Boolean {
        val RADAR_HEIGHT = 4.676879999999997
        val RADAR_WIDTH = 6.70232
        val RADAR_BOTTOM = 43.3626
        val RADAR_LEFT = 13.10884

        // Normalises the centre into image coordinates: x grows eastward from RADAR_LEFT, and y is
        // flipped so 0 is the top edge. A point at RADAR_BOTTOM gives y = 1 and counts as outside.
        val y = (1 - (centerPos.latitude - RADAR_BOTTOM)/RADAR_HEIGHT)
        val x = (centerPos.longitude - RADAR_LEFT)/RADAR_WIDTH

        if (x < 0 || x >= 1.0 || y < 0 || y >= 1.0) {
            view.setLegendAmount(-1f)
            return true
        }

        val radarImage = loadedImage
        if (radarImage != null && radarImage.image != null) {
            val amount = ColormapLUT.getRainfall(radarImage.image, x, y)
            view.setLegendAmount(amount)
        }
        return false
    }

    private fun prepareTimes(selectedTime: DateTime? = null) {
        radarTimes.clear()

        val now = DateTime.now(DateTimeZone.UTC)

        // decide which time should be selected
        this.selectedTime = selectedTime ?: roundTo15Min(now.minusMinutes(8))
        radarTimes.add(this.selectedTime)

        // The hourly slots start at the whole hour before selectedTime, or at selectedTime minus
        // one hour when it is already on the hour, so the same time is not listed twice.
        var radarDayTime = if (this.selectedTime.minuteOfHour().get() == 0) {
            this.selectedTime.minusHours(1)
        } else {
            this.selectedTime.withMinuteOfHour(0)
        }

        // Prepends 23 hourly times, oldest first. For 09:45 the list runs from 11:00 the previous
        // day to 09:00, then 09:45, making 24 entries.
        for (i in 0..22) {
            radarTimes.add(0, radarDayTime)
            radarDayTime = radarDayTime.minusHours(1)
        }
    }

    private fun roundTo15Min(time: DateTime): DateTime {
        // Floors to the quarter hour, so minute 37 becomes 30.
        return time.withMinuteOfHour(time.minuteOfHour().get()/15 * 15).withSecondOfMinute(0).withMillisOfSecond(0)
    }
}
