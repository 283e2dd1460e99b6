/*
 * Feeds a pager with one CameraViewFragment per Cams record in the RealmResults, passing the
 * record itself as the "Cam" parcelable argument. Live pages are kept in a map keyed by position:
 * they are added on creation or instantiation and removed on destroy, so getFragment can reach the
 * pages the pager currently holds.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import calveno.sevenofnine.agency.calveno.fragment.CameraViewFragment;
import calveno.sevenofnine.agency.calveno.model.hak.Cams;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

public class WebcamsPagerAdapter extends FragmentStatePagerAdapter {

    private Map< Integer, CameraViewFragment> mPageReferenceMap = new HashMap<>();
    private RealmResults<Cams> realmResults;


    public WebcamsPagerAdapter(FragmentManager fm, RealmResults<Cams> realmResults) {
        super(fm);
        this.realmResults = realmResults;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new CameraViewFragment();
        Bundle args = new Bundle();
        // Takes the record at the same position in realmResults, so the page order follows the
        // order of the results.
        args.putParcelable("Cam", realmResults.get(position));
        fragment.setArguments(args);

        mPageReferenceMap.put(position, (CameraViewFragment) fragment);
        return fragment;
    }

    /**
     * Pages the pager restores after the activity is recreated come back without getItem, so each
     * page is registered here as it is instantiated.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CameraViewFragment fragment = (CameraViewFragment) super.instantiateItem(container, position);
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public int getCount() {
        // Reads the size from the results on every call, so the page count follows the current
        // size of the results.
        return realmResults.size();
    }

    /**
     * Returns null for any position whose page is not instantiated at the moment.
     */
    public CameraViewFragment getFragment(int key) {
        return mPageReferenceMap.get(key);
    }
}
