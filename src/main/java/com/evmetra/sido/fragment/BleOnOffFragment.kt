/*
 * Shows the Bluetooth-on screen, starts its background animation and wires one button. A press
 * asks btManager whether Bluetooth is on. If it is, checkSaveDevices opens the main page when the
 * database holds any device, or the registration page when it holds none. If it is off, checkBT is
 * called again with true, and a RESULT_OK for REQUEST_ENABLE_BT in onActivityResult leads to the
 * same check.
 */
package com.evmetra.sido.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.evmetra.sido.MainActivity
import com.evmetra.sido.R
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const

class BleOnOffFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_ble_onoff, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs after super, so btManager is set before any click can reach onClick.
        initView()
    }

    fun initView() {
        view!!.findViewById<Button>(R.id.ble_onoff_button).setOnClickListener(this)
        // The cast throws if the layout gives this view a background that is not an
        // AnimationDrawable.
        val background = view!!.findViewById<ImageView>(R.id.bleOnOffAnimImageview).background
        (background as AnimationDrawable).start()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            com.evmetra.sido.bonkettle.R.id.ble_onoff_button -> {
                if (btManager!!.checkBT(activity, false)) { // 블루투스가 on 상태
                    checkSaveDevices()
                } else {
                    btManager!!.checkBT(activity, true)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the Bluetooth enable request
        if (requestCode == CBluetoothManager.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                checkSaveDevices()
            }
        }
    }

    private fun checkSaveDevices() {
        // 등록된 기기 여부에 따른 분기처리
        val devices = DBManager.getInstance(activity).selectDevices()
        CLOG.debug("devices.size=" + devices.size)
        // Zero saved devices means nothing is registered yet, so the user goes to registration;
        // one or more goes straight to the main page.
        if (devices.size > 0) {
            (activity as MainActivity).moveFragment(Const.PAGE_MAIN)
        } else {
            (activity as MainActivity).moveFragment(Const.PAGE_DEVICE_REGISTER)
        }
    }
}
