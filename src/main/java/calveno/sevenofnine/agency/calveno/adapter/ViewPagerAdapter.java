/*
 * Drives a pager of WeatherFragment pages, one per City in the RealmResults, plus a page for the
 * closest location when showClosest is set. Each page learns its position and its closest-page
 * flags through its arguments. The same position key indexes a map of live fragments, which
 * getItem and restoreState fill and destroyItem empties. Other code reaches pages through
 * getFragment and pushes a video value to all of them through setLastModifiedVideo.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import calveno.sevenofnine.agency.calveno.fragment.WeatherFragment;
import calveno.sevenofnine.agency.calveno.model.City;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private Map< Integer, WeatherFragment> mPageReferenceMap = new HashMap<>();
    private RealmResults<City> cities;
    private boolean showClosest;
    /**
     * Kept so that restoreState can list the fragments the manager brought back.
     */
    FragmentManager fmReference;

    public ViewPagerAdapter(FragmentManager fm, RealmResults<City> cities, boolean showClosest) {
        super(fm);
        this.cities = cities;
        this.showClosest = showClosest;
        fmReference = fm;
    }

    // Re-registers the fragments the manager restored, keyed by their position argument
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        List<Fragment> fragments = fmReference.getFragments();
        for (Fragment fragment : fragments) {
            WeatherFragment weatherFragment = (WeatherFragment) fragment;
            Bundle args = weatherFragment.getArguments();
            int position = args.getInt("position");
            mPageReferenceMap.put(position, weatherFragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        // With showClosest set, every page is flagged as belonging to a set that has a closest
        // page, and only position 0 is marked as that page.
        if(showClosest){
            args.putBoolean("showingClosest", true);
            if(position == 0) {
                args.putBoolean("isClosest", true);
            }
        }
        fragment.setArguments(args);

        mPageReferenceMap.put(position, (WeatherFragment) fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public int getCount() {
        int citiesSize = 0;
        // With 3 cities and showClosest set this gives 4. If reading the size throws, for example
        // when cities is null, only the closest page is counted.
        try {
            citiesSize = cities.size() + (showClosest ? 1 : 0);
        } catch (Exception e) {
            return showClosest? 1 : 0;
        }
        return citiesSize;
    }

    /**
     * Counts the tracked fragments, not the pages, so it can be lower than getCount when pages lie
     * outside the pager's kept range.
     */
    public int getCountArray() {
        return mPageReferenceMap.size();
    }

    public WeatherFragment getFragment(int key) {
        return mPageReferenceMap.get(key);
    }

    /**
     * Only drops the references; the fragments themselves remain with the fragment manager.
     */
    public void clear() {
        mPageReferenceMap.clear();
    }

    public void setLastModifiedVideo(String lastModifiedVideo) {
        for (WeatherFragment fragment : mPageReferenceMap.values()) {
            // Catches a failure in each fragment on its own, so the remaining fragments still
            // receive the value.
            try {
                fragment.setLastModifiedVideo(lastModifiedVideo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
