/*
 * Serves a fixed list of fragments to a pager. The page count and page order follow the list
 * passed in, which is held by reference rather than copied.
 */
package com.evvirio.iot.nfctemp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MyFragmentAdapter extends FragmentPagerAdapter {
    ArrayList<Fragment> fragments;
    public MyFragmentAdapter(FragmentManager fm , ArrayList<Fragment> fragmentList) {
        super(fm);
        fragments = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
