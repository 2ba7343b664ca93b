/*
 * Pager page that shows one image whose background colour depends on its position: 0 is pink, 1 is
 * white and 2 is black. The image view is found in onCreateView and coloured in onViewCreated, so
 * position must be set before the view is created. Any other position leaves the background
 * unchanged.
 */
package com.evmetra.sido.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.evmetra.sido.R

class PagerItemDeviceDetailFragment : Fragment() {

    var imageview: ImageView? = null

    /**
     * Defaults to 0, which gives the pink background if never set.
     */
    var position: Int = 0

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater?.inflate(R.layout.view_viewpager_item_device_detail, container, false)

        imageview = view!!.findViewById(R.id.pagerItemDeviceDetailImageview)

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    fun initView() {
        imageview?.let {
            when(position) {
                0 -> {
                    it.setBackgroundResource(R.drawable.color_pink)
                }
                1 -> {
                    it.setBackgroundResource(R.drawable.color_white)
                }
                2 -> {
                    it.setBackgroundResource(R.drawable.color_black)
                }
            }
        }
    }
}
