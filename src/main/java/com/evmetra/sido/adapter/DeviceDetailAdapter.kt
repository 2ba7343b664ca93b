/*
 * Supplies a pager with detail pages, creating a new PagerItemDeviceDetailFragment for each
 * position and giving it that index; mCount sets the page count.
 */
package com.evmetra.sido.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.evmetra.sido.fragment.PagerItemDeviceDetailFragment

class DeviceDetailAdapter constructor(fm: FragmentManager?, var mCount: Int): FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return PagerItemDeviceDetailFragment().apply {
            this.position = position
        }
    }

    override fun getCount(): Int {
        // Falls back to three pages when no positive count was given
        if(mCount <= 0){
            // The fallback is stored in mCount, so later calls also return 3.
            mCount = 3
        }
        return mCount
    }
}
