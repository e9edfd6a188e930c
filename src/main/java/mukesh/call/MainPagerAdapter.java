/*
 * Supplies the two pages of a ViewPager: position 0 is the call list fragment and position 1 is
 * NewContactsFragment, each built through its newInstance factory.
 */
package mukesh.call;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

    MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {

            case 0:
                return CallListFragment.newInstance();

            case 1:
                return NewContactsFragment.newInstance();

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases handled in getItem.
        return 2;
    }
}
