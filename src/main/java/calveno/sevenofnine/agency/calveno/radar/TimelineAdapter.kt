/*
 * Feeds the radar timeline list, where each time becomes a row bound by TimelineViewHolder, which
 * marks the last row and the selected row. setup replaces the list and selects the last entry.
 * selectTime moves the highlight by rebinding only the old and new rows.
 */
package calveno.sevenofnine.agency.calveno.radar

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import calveno.sevenofnine.agency.calveno.R
import org.joda.time.DateTime

class TimelineAdapter(private val context: Context, private val presenter: RadarPresenterInterface) : RecyclerView.Adapter<TimelineViewHolder>() {

    private val times = mutableListOf<DateTime>()
    private var selected = 0

    override fun getItemCount() = times.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineViewHolder
            = TimelineViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.radar_time_item, parent, false))

    override fun onBindViewHolder(holder: TimelineViewHolder, position: Int) {
        holder.bind(times[position], position == times.size-1, position == selected, presenter, context)
    }

    fun setup(items: List<DateTime>) {
        this.times.clear()
        this.times.addAll(items)
        this.selected = items.size-1
        notifyDataSetChanged()
    }

    fun selectTime(newSelected: DateTime) {
        val index = times.indexOf(newSelected)
        if (index == -1) {
            return
        }
        // Both rows are only marked for rebinding, which happens after selected is updated, so the
        // new row draws highlighted and the old one plain. A time not in the list leaves the
        // selection unchanged.
        notifyItemChanged(index)
        notifyItemChanged(selected)
        selected = index
    }


}
