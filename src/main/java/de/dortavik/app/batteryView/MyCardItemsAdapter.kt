/*
 * Pages a ViewPager through the given fragment list: each position returns that index of
 * mFragments, and the count is the list size.
 */
package de.dortavik.app.batteryView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class MyCardItemsAdapter(fm: FragmentManager, var mFragments: ArrayList<Fragment>) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getCount(): Int {
        return mFragments.size
    }
}
