/*
 * Pager adapter for the main screen's tabs, pairing each of five positions with a fragment type
 * and a fixed title.
 */
package com.sky.personalweatherman;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.io.Serializable;

public class TabsAdapter extends FragmentStatePagerAdapter implements Serializable {
    int mNumTabs = 0;
     /**
      * The titles line up with getItem's cases by index: 0 Activities, 1 Special Events, 2
      * Notifications, 3 Day Events, 4 Tides.
      */
     String tabTitles[] = new String[] { "Activities","Special Events", "Notifications","Day Events","Tides" };
     public Fragment[] fragments = new Fragment[tabTitles.length];
     Context context;
    public TabsAdapter(FragmentManager fm, int numTabs){
        super(fm);
        mNumTabs = numTabs;
    }
    /**
     * Builds a new fragment on every call; positions outside 0 to 4 return null.
     */
    public Fragment getItem(int position){
        switch (position){
            case 0:
                return new SpecialEventActivitiesFragmentNew();
            case 1:
                return new SpecialFragment();
            case 2:
                return new NotificationFragment();
            case 3:
                return new EventFragment();
            case 4:
                return new TidesFragment();
        }
        return null;
    }

    public CharSequence getPageTitle(int position){
        return tabTitles[position];
    }
    /**
     * Returns the tab count passed to the constructor, which sets how many of the five positions
     * the pager shows, e.g. 3 shows only the first three.
     */
    public int getCount(){
        return mNumTabs;
    }
}
