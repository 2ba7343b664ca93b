/*
 * Feeds a pager with guide pages, one per string in itemList. Each position gets a new
 * PagerItemMainGuideFragment holding the string at that index.
 */
package com.evmetra.sido.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.evmetra.sido.fragment.PagerItemMainGuideFragment

import java.util.ArrayList

class VeticalViewAdapter constructor(fm: FragmentManager?, val itemList: ArrayList<String>): FragmentPagerAdapter(fm) {


    override fun getItem(position: Int): Fragment {
        return PagerItemMainGuideFragment().apply {
            setText(itemList.get(position))
        }
    }

    override fun getCount(): Int {
        return itemList.size
    }
}
