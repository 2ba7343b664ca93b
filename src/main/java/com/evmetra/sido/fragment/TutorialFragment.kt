/*
 * Inflates the first-run layout. When its start button is tapped, it asks the shared Bluetooth
 * manager whether Bluetooth is on and has MainActivity switch to the matching page.
 */
package com.evmetra.sido.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.evmetra.sido.MainActivity
import com.evmetra.sido.R
import com.evmetra.sido.util.Const

/**
 * First-run screen. Its button carries setup on: to the Bluetooth screen (2) while Bluetooth is
 * off, else to device registration (3).
 */
class TutorialFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_tutorial, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<Button>(R.id.tutorial_start_button).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // checkBT is called with false and only its result is used. The casts tie this fragment to
        // MainActivity, and btManager must be set by now or !! throws.
        if (btManager!!.checkBT(activity, false)) {
            (activity as MainActivity).moveFragment(Const.PAGE_DEVICE_REGISTER)
        } else {
            (activity as MainActivity).moveFragment(Const.PAGE_BLE_ON_OFF)
        }
    }
}
