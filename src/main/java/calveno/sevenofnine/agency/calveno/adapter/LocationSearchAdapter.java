/*
 * Shows city search results in up to two sections, Croatian then European, each led by a header
 * row whose text goes through TransExKt.get. setSearchList counts as European every entry from the
 * first European one to the end, so the results must list all Croatian cities first. cityListIndex
 * turns an adapter position into a result index or a header marker. getItemCount adds one header
 * per non-empty section and drops the European section when showEuroCities is false. Tapping a
 * city row passes that City to AddCityCallback.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.helper.TransExKt;
import calveno.sevenofnine.agency.calveno.model.City;

import io.realm.RealmResults;

public class LocationSearchAdapter extends RecyclerView.Adapter<LocationSearchAdapter.LocationViewHolder> {

    private RealmResults<City> locationsList;
    private int nrCroatianCities = 0;
    private int nrEuropeanCities = 0;
    /**
     * The header markers are negative so they can never equal a real list index.
     */
    private static final int CROATIAN_HEADER = -1;
    private static final int EUROPEAN_HEADER = -2;
    private boolean showEuroCities = true;
    private AddCityCallback addCityCallback;

    public LocationSearchAdapter(AddCityCallback addCityCallback) {
        this.addCityCallback = addCityCallback;
    }

    public void setSearchList(RealmResults<City> locationsList){
        this.locationsList = locationsList;
        nrEuropeanCities = 0;
        nrCroatianCities = 0;

        // Only the first European entry sets the count, because of the == 0 check. Example: 5
        // results with the first European one at index 3 give 2 European and 3 Croatian.
        for (int i = 0; i < this.locationsList.size(); i ++){
            if(this.locationsList.get(i).isEuropeanCity() && nrEuropeanCities == 0 ){
                nrEuropeanCities = this.locationsList.size() - i;
            }
        }

        nrCroatianCities = this.locationsList.size() - nrEuropeanCities;
        notifyDataSetChanged();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_row, parent, false);
        return new LocationViewHolder(view);
    }

    /**
     * This does not notify; the change shows at the next notifyDataSetChanged, for example from
     * setSearchList.
     */
    public void setShowEuroCities(boolean showEuroCities){
        this.showEuroCities = showEuroCities;
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, int position) {
        int cityListIndex = cityListIndex(position);

        if(cityListIndex < 0) {
            holder.city_layout.setVisibility(View.GONE);
            holder.separator_layout.setVisibility(View.VISIBLE);
            String separatorTxt = cityListIndex == CROATIAN_HEADER ? "HRVATSKI GRADOVI I MJESTA" : "EUROPSKI GRADOVI";
            separatorTxt = TransExKt.get(separatorTxt);
            holder.search_separator_text.setText(separatorTxt);
            // Clears a listener that a recycled city row may still carry, so header taps do
            // nothing.
            holder.itemView.setOnClickListener(null);
        }else {
            holder.city_layout.setVisibility(View.VISIBLE);
            holder.separator_layout.setVisibility(View.GONE);
            holder.location.setText(locationsList.get(cityListIndex).getName());
            // The index is captured at bind time, so the tap adds the city shown in this row.
            holder.itemView.setOnClickListener((view) -> addCityCallback.addCity(locationsList.get(cityListIndex)));
        }
    }

    // Maps an adapter position to an index in locationsList, or to a header marker
    private int cityListIndex(int position){
        // Example with 3 Croatian and 2 European: position 0 is the Croatian header, 1-3 map to
        // 0-2, 4 is the European header, and 5-6 map to 3-4. With no Croatian cities, position 0
        // is the European header and later positions are shifted back by 1.
        int croatianHeaderIndex;
        int endIndexCro;
        int nrHeaders;
        if(nrCroatianCities > 0){
            croatianHeaderIndex = 0;
            endIndexCro = nrCroatianCities;
            nrHeaders = 2;
        }else{
            croatianHeaderIndex = -1;
            endIndexCro = -1;
            nrHeaders = 1;
        }
        int europeanHeaderIndex = nrEuropeanCities > 0 ? endIndexCro + 1 : -1;

        if(position <= croatianHeaderIndex){
            return CROATIAN_HEADER;
        }else if(position <= endIndexCro){
            return position - 1;
        }else if(position <= europeanHeaderIndex){
            return EUROPEAN_HEADER;
        }else {
            return position - nrHeaders;
        }
    }

    @Override
    public int getItemCount() {
        // Until setSearchList is first called the list is empty.
        if(locationsList == null){
            return 0;
        }
        int total = 0;
        if(nrCroatianCities > 0){
            total += nrCroatianCities + 1;
        }
        // Hiding the European section removes rows from the end only, so Croatian positions stay
        // the same.
        if(showEuroCities && nrEuropeanCities > 0){
            total += nrEuropeanCities + 1;
        }
        return total;
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {

        private final TextView location;
        private final View separator_layout;
        private final View city_layout;
        private final TextView search_separator_text;

        public LocationViewHolder(View itemView) {
            super(itemView);
            location = (TextView) itemView.findViewById(R.id.location);
            separator_layout = itemView.findViewById(R.id.search_location_separator);
            city_layout = itemView.findViewById(R.id.search_location_layout);
            search_separator_text = itemView.findViewById(R.id.search_separator_text);
        }
    }
}
