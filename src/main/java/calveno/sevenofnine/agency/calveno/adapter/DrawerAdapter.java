/*
 * Binds DrawerModel rows, each with text and an icon, into drawer_row views. A tap on a row's top
 * layer goes to ClickCallback with the row's adapter position. Only row 0 can show extras: a
 * last-modified text read from preferences, and a play icon when Preferences.isVideoNew is true
 * for the current language. Both updateList and setVideoLastModified redraw every row.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.model.DrawerModel;

import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerItemHolder>{

    private ArrayList<DrawerModel> list;
    private ClickCallback clickCallback;
    /**
     * Null until setVideoLastModified runs; row 0 hides its label while this is null or empty.
     */
    private String dateModified;
    private boolean rowClick;

    public DrawerAdapter(ClickCallback clickCallback, ArrayList<DrawerModel> rowItem) {
        this.list = rowItem;
        this.clickCallback = clickCallback;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to it show on the next
     * redraw.
     */
    public void updateList(ArrayList<DrawerModel> list){
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false);
        return new DrawerItemHolder(view);
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int position) {
        holder.title.setText(list.get(position).getText());
        holder.icon.setImageDrawable(list.get(position).getIcon());

        // Both branches set visibility because holders are recycled; without the GONE branch a
        // reused row could keep row 0's label or play icon.
        if(position == 0 && dateModified != null && !dateModified.isEmpty()){
            holder.lastModified.setVisibility(View.VISIBLE);
            holder.lastModified.setText(dateModified);
        }else{
            holder.lastModified.setVisibility(View.GONE);
        }

        if(position == 0 && Preferences.isVideoNew(Preferences.language())){
            holder.play_icon.setVisibility(View.VISIBLE);
        }else{
            holder.play_icon.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the preference key by language: "en", "de", and one shared key for every other
     * language. The default "" hides the label.
     */
    public void setVideoLastModified(String video){
        if(Preferences.language().equals("en")){
            this.dateModified = Preferences.getString("VideoLastModifiedEn", "");
        }else if(Preferences.language().equals("de")){
            this.dateModified = Preferences.getString("VideoLastModifiedDe", "");
        }else{
            this.dateModified = Preferences.getString("VideoLastModified", "");
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface ClickCallback{
        void click(int position);
    }

    public class DrawerItemHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView lastModified;
        private ImageView icon;
        private LinearLayout topLayer;
        private LinearLayout play_icon;

        public DrawerItemHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.lastModified = (TextView) itemView.findViewById(R.id.dateModified);
            this.play_icon = (LinearLayout) itemView.findViewById(R.id.play_icon);
            this.topLayer = (LinearLayout) itemView.findViewById(R.id.top_layer);

            // getAdapterPosition can be -1 while a change is still pending layout, and that value
            // is passed on unchanged.
            topLayer.setOnClickListener(v -> clickCallback.click(getAdapterPosition()));
        }

    }
}
