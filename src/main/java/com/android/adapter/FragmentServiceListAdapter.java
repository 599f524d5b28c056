/*
 * Feeds a list of fragments to a ViewPager, one page per entry, with a null list giving no pages.
 */
package com.android.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentServiceListAdapter extends FragmentPagerAdapter {

    private List<Fragment> list;

    public FragmentServiceListAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as POSITION_NONE makes notifyDataSetChanged drop and rebuild all
        // pages rather than keep the old ones.
        return FragmentPagerAdapter.POSITION_NONE;
    }
}
