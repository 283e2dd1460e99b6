/*
 * Supplies a tutorial pager with a fixed count of four pages. Each page is a TutorialFragment that
 * learns its index from the "PageNumber" argument. Live pages are kept in a map keyed by position:
 * they are added on creation or instantiation and dropped on destroy, so getFragment can reach a
 * page the pager currently holds.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import calveno.sevenofnine.agency.calveno.fragment.TutorialFragment;

import java.util.HashMap;
import java.util.Map;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    private Map< Integer, TutorialFragment> mPageReferenceMap = new HashMap<>();


    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("PageNumber", position);
        Fragment fragment = new TutorialFragment();
        fragment.setArguments(args);

        // The page is recorded here and again in instantiateItem, because super.instantiateItem
        // calls getItem for a new page; the second put stores the same fragment.
        mPageReferenceMap.put(position, (TutorialFragment) fragment);
        return fragment;
    }


    /**
     * Pages the pager restores after the activity is recreated come back without getItem, so each
     * page is registered here as it is instantiated.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TutorialFragment fragment = (TutorialFragment) super.instantiateItem(container, position);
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

        return 4;

    }

    /**
     * Returns null for a position that is not instantiated right now, such as a page the pager
     * destroyed once it left the offscreen range.
     */
    public TutorialFragment getFragment(int key) {
        return mPageReferenceMap.get(key);
    }

}
