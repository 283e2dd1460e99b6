/*
 * Renders one timeline row: the time as H:mm in the Europe/Zagreb zone, or the string resource
 * aktualno for the last row, in black when selected and grey otherwise. A tap sends the row's time
 * to the presenter's timeSelected.
 */
package calveno.sevenofnine.agency.calveno.radar

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import calveno.sevenofnine.agency.calveno.R
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class TimelineViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    private val timeText: TextView = view.findViewById(R.id.radar_time)
    private val dtFormatter = DateTimeFormat.forPattern("H:mm")

    fun bind(time: DateTime, last: Boolean, selected: Boolean, presenter: RadarPresenterInterface, context: Context) {
        view.setOnClickListener { presenter.timeSelected(time) }

        if (last) {
            timeText.text = context.getString(R.string.aktualno)
        } else {
            // Converts only for display; the DateTime passed to timeSelected keeps its own zone.
            val croatianTime = time.toDateTime(DateTimeZone.forID("Europe/Zagreb"))
            timeText.text = dtFormatter.print(croatianTime)
        }

        if (selected) {
            timeText.setTextColor(Color.parseColor("#000000"))
        } else {
            timeText.setTextColor(Color.parseColor("#888888"))
        }


    }
}
