/*
 * Binds a list of TrafficRealm entries into RecyclerView rows. Each row shows a label, an icon
 * looked up by category ID, and an arrow when the entry has children. The icons are loaded once in
 * the constructor, and a row whose category has no icon falls back to a dummy drawable. A tap on a
 * row's top layer is reported to the ClickCallback as the adapter position, and updateData swaps
 * the backing list and redraws every row.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.model.hak.TrafficRealm;

import java.util.HashMap;
import java.util.List;

public class TrafficAdapter extends RecyclerView.Adapter<TrafficAdapter.TrafficItemHolder> {
    private List<TrafficRealm> list;
    private Context context;
    private ClickCallback clickCallback;
    private boolean rowClick;
    /**
     * Maps category ID to sign drawable; it is filled once from Util.getTrafficSigns and reused by
     * every bind.
     */
    private HashMap<Long, Drawable> icons;

    public TrafficAdapter(Context context, ClickCallback clickCallback, List<TrafficRealm> list) {
        this.context = context;
        this.list = list;
        this.clickCallback = clickCallback;
        icons = Util.getTrafficSigns(context);
    }


    @Override
    public TrafficItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.traffic_row, parent, false);
        return new TrafficItemHolder(v);
    }

    @Override
    public void onBindViewHolder(TrafficItemHolder holder, int position) {
        holder.title.setText(list.get(position).getLabel());
        // A category ID with no entry in icons gives null here, which selects the dummy drawable
        // on the next line.
        Drawable icon = icons.get(list.get(position).getCategoryID());
        holder.icon.setImageDrawable(icon==null? ContextCompat.getDrawable(context,R.drawable.icon_dummy):icon);
        holder.arrow.setVisibility(list.get(position).hasChild()?View.VISIBLE:View.GONE);
    }

    public class TrafficItemHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView icon;
        private ImageView arrow;
        private LinearLayout topLayer;

        public TrafficItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            arrow = (ImageView) itemView.findViewById(R.id.arrow);
            topLayer = (LinearLayout) itemView.findViewById(R.id.top_layer);

            // Sends getAdapterPosition at tap time rather than the position captured at bind time,
            // so the callback sees where the row is now.
            topLayer.setOnClickListener(v -> clickCallback.click(getAdapterPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The new list replaces the old one by reference, and notifyDataSetChanged rebinds every row
     * because no per-item changes are worked out.
     */
    public void updateData(List<TrafficRealm> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    public interface ClickCallback {
        void click(int position);
    }
}
