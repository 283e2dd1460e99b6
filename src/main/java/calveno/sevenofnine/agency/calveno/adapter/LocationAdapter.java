/*
 * Drives a list of saved cities that can be reordered and deleted. The constructor copies the
 * RealmResults into an ArrayList, so drag swaps and removals change only that list. Binding writes
 * each City's position field back to Realm whenever it differs from its row index, so the stored
 * order follows the shown order as rows are bound. Touching the drag icon starts a drag through
 * OnStartDragListener, and tapping the name calls LocationsActivity.citySelected with the city's
 * id. The Realm opened in the constructor closes when the adapter detaches.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.activity.LocationsActivity;
import calveno.sevenofnine.agency.calveno.helper.ItemTouchHelperAdapter;
import calveno.sevenofnine.agency.calveno.helper.ItemTouchHelperViewHolder;
import calveno.sevenofnine.agency.calveno.helper.OnStartDragListener;
import calveno.sevenofnine.agency.calveno.model.City;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> implements ItemTouchHelperAdapter{

    private ArrayList<City> locationsList;
    private final OnStartDragListener mDragStartListener;
    private Realm realm;
    LocationsActivity parent;

    public LocationAdapter(RealmResults<City> locationsList, OnStartDragListener mDragStartListener, LocationsActivity parent) {
        this.mDragStartListener = mDragStartListener;
        // A Realm of its own, needed for the write transactions in onBindViewHolder.
        realm = Realm.getDefaultInstance();
        this.parent = parent;
        this.locationsList = new ArrayList<>();
        // The entries are still the Realm-managed City objects, which is why setPosition later
        // needs a transaction.
        for(City l: locationsList){
            this.locationsList.add(l);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        realm.close();
    }

    /**
     * A fresh copy replaces the list, discarding any swaps or removals not yet stored.
     */
    public void updateList(RealmResults<City> locationsList){
        this.locationsList = new ArrayList<>();
        for(City l: locationsList){
            this.locationsList.add(l);
        }
        notifyDataSetChanged();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_location, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, int position) {
        holder.location.setText(locationsList.get(position).getName());

        // ACTION_DOWN starts the drag at once, with no long press; returning false leaves the
        // touch unconsumed.
        holder.dragIcon.setOnTouchListener((v, event) -> {
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                mDragStartListener.onStartDrag(holder);
            }
            return false;
        });
        // Example: after rows 0 and 2 are swapped, binding row 0 finds a city whose stored
        // position is 2 and writes 0.
        if(locationsList.get(position).getPosition() != position){
            realm.beginTransaction();
            locationsList.get(position).setPosition(position);
            realm.commitTransaction();
        }
        // Stored so a tap on the name can report the city bound to this row.
        holder.cityId = locationsList.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return locationsList.size();
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder, View.OnClickListener {

        public TextView location;
        private ImageView dragIcon;
        private ImageView trashIcon;
        /**
         * Stays -1 until the holder is first bound.
         */
        private int cityId = -1;

        public LocationViewHolder(View itemView) {
            super(itemView);
            location = (TextView) itemView.findViewById(R.id.location);
            dragIcon = (ImageView) itemView.findViewById(R.id.drag_icon);
            // Placeholder only; onBindViewHolder sets the real drag listener for each row.
            dragIcon.setOnTouchListener((v, event) -> false);
            trashIcon = (ImageView) itemView.findViewById(R.id.trash_icon);
            // getLayoutPosition may be -1 during a layout change; removeItem ignores negative
            // positions.
            trashIcon.setOnClickListener(view -> removeItem(getLayoutPosition()));
            location.setClickable(true);
            location.setOnClickListener(this);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.WHITE);
        }

        @Override
        public void onClick(View v) {
            parent.citySelected(cityId);
        }
    }

    /**
     * Removes the row from the in-memory list only; the City record in Realm is not touched here.
     */
    public void removeItem(int position){
        if(position >= 0) {
            locationsList.remove(position);
            notifyItemRemoved(position);
        }
    }


    /**
     * The new city goes to the end, and its position is written when that row is bound.
     */
    public void addCity(City city){
        locationsList.add(city);
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries and returns true, which accepts the move.
        Collections.swap(locationsList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Returns the live list, not a copy, so it reflects the current order and removals.
     */
    public ArrayList<City> getLocationsList(){
        return locationsList;
    }
}
