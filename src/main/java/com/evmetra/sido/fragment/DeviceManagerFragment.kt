/*
 * Shows the devices saved in the database as a list, with a button to scan again. The layout is
 * inflated once and kept in rootView; onViewCreated then calls initView, which loads the saved
 * devices, binds them to a DevicesAdapter and shows the "none registered" panel only when the list
 * is empty. Tapping a row passes that BleModel to MainActivity to open the detail page. The rescan
 * button calls scan_bt. dbManager and btManager must already be set when the view is created.
 */
package com.evmetra.sido.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.evmetra.sido.MainActivity
import com.evmetra.sido.R
import com.evmetra.sido.adapter.DevicesAdapter
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const

import java.util.ArrayList

class DeviceManagerFragment : BaseFragment(), View.OnClickListener {

    lateinit var devicesAdapter: DevicesAdapter
    lateinit var blemodelList: ArrayList<BleModel>

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView is kept between calls, so inflation happens only the first time and later calls
        // return the same view tree.
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.fragment_device_register, container, false)
        }
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    fun initView() {
        view.findViewById<TextView>(R.id.deviceRegRescanTextview).setText(resources.getString(R.string.device_manager_msg))
        view.findViewById<Button>(R.id.deviceRegRescanButton).setText(resources.getString(R.string.device_manager_button))
        view.findViewById<Button>(R.id.deviceRegRescanButton).setOnClickListener(this)

        // dbManager and btManager are asserted non-null, so a view created before they are set
        // throws a NullPointerException here.
        blemodelList = dbManager!!.selectDevices()
        devicesAdapter = DevicesAdapter(activity, blemodelList, btManager!!)

        view.findViewById<ListView>(R.id.deviceRegScanListview).adapter = devicesAdapter
        view.findViewById<ListView>(R.id.deviceRegScanListview).setOnItemClickListener(onItemClickLister)

        CLOG.debug("initView() blemodelList.size=" + blemodelList.size)
        // For example, 0 saved devices shows the empty-state panel, and 3 saved devices hides it.
        if (blemodelList.size > 0) {
            view.findViewById<LinearLayout>(R.id.deviceRegNoRegLayout).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.deviceRegNoRegLayout).visibility = View.VISIBLE
        }
    }

    val onItemClickLister = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (activity is MainActivity) {
                // The size check ignores a position past the end, such as position 3 when the list
                // has 3 items, instead of throwing.
                if (blemodelList != null && blemodelList.size > position) {
                    (activity as MainActivity).moveFragment(Const.PAGE_DEVICE_DETAIL, blemodelList.get(position))
                }
            }
        }
    }

    override fun onClick(v: View?) {
        if (v!!.id == com.evmetra.sido.bonkettle.R.id.deviceRegRescanButton) {
            scan_bt()
        }
    }
}
