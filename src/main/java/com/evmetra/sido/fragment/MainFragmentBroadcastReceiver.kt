/*
 * Routes broadcast intents to the main fragment and updates its scan, connection and boil state
 * according to the action string. When a scan finishes, a connection-failure popup appears only if
 * a scan was running, no connect is pending and nothing is connected. When a found device matches
 * the target, it is connected one second later. Configure and status intents go to the fragment's
 * parsers. GATT connect and disconnect events reset flags, reschedule the bubble handler messages
 * and refresh the stored device record and views.
 */
package com.evmetra.sido.fragment

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.evmetra.sido.bluetooth.MessageReceiver
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const

class MainFragmentBroadcastReceiver(val fragment: MainFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.apply {
            when (action) {
                "scan finish", "ACTION_STOP_SCAN" -> {
                    CLOG.debug("ACTION_SCAN_FINISH   isScannig=" + fragment.isScannig + " / currentConnecteDevice=" + fragment.btManager!!.currentConnectedDevice)
                    if (!fragment.isConnectiong && fragment.btManager != null && fragment.btManager!!.currentConnectedDevice == null) {
                        if(fragment.isScannig) {
                            fragment.isScannig = false
                            fragment.failConnectPopup()
                        }
                    }
                    // isScannig is cleared in every case, so the failure popup shows at most once
                    // per scan.
                    fragment.isScannig = false
                }
                "device found" -> {
                    val findDevice = getParcelableExtra<BluetoothDevice>("connected device")
                    getIntExtra("connected device rssi", -1)
                    // Only the device whose address matches targetDevice is connected to, and only
                    // while nothing else is connected.
                    if (fragment.targetDevice != null && findDevice.address == fragment.targetDevice!!.address && fragment.btManager != null && fragment.btManager!!.currentConnectedDevice == null) {
                        // The flag is set before the 1000 ms delay, so a scan-finish broadcast
                        // arriving during the wait does not show the failure popup.
                        fragment.isConnectiong = true
                        fragment.h.postDelayed( {
                            // The result of connect decides the flag: on false it is cleared, so a
                            // later scan finish can report the failure.
                            if (fragment.btManager!!.connect(findDevice, null)) {
                                fragment.isConnectiong = true
                            } else {
                                fragment.isConnectiong = false
                            }
                        }, 1000)
                    }
                }
                "ACTION_STOCKHOLM_CONFIGURE" -> fragment.processConfigureMessage(this)
                "ACTION_STOCKHOLM_STATUS" -> {
                    fragment.processStatusMessage(this)
                    CLOG.debug("isCradle=" + fragment.isCradle + " / isBoil=" + fragment.isBoil + " / isCoolDown=" + fragment.isCoolDown)
                }
                "com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED" -> {
                    fragment.isReScan = false
                    fragment.isConnectiong = false
                    fragment.sendCheckState(2000)
                    // Cancels any pending end-of-boiling message and schedules the no-boiling
                    // message 1000 ms later; the disconnect branch does the reverse.
                    fragment.handlerBubble.removeMessages(fragment.HANDLER_MSG_NO_BOIL_END)
                    fragment.handlerBubble.sendEmptyMessageDelayed(fragment.HANDLER_MSG_NO_BOILING, 1000)
                    if (fragment.targetDevice != null) {
                        fragment.targetDevice!!.lastConnectTime = System.currentTimeMillis()
                        fragment.dbManager!!.updateDevice(fragment.targetDevice!!)
                        // more than 30 days since the last cleaning
                        if (System.currentTimeMillis() - fragment.targetDevice!!.lastClearTime > Const.DEFAULT_CLEAR_TIME) {
                            // lastClearTime is reset when the user confirms a clear in
                            // NoticeFragment, so this notification repeats on each connection
                            // until then.
                            MessageReceiver(fragment.activity, fragment.btManager).sendCleaningNoti("50")
                        }
                    }

                    // A dialog left open, such as a failure or disconnect popup, is closed once
                    // the connection succeeds.
                    if (fragment.mDialog?.isShowing() == true)
                        fragment.mDialog?.dismiss()
                }
                "com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED" -> {
                    fragment.isConnectiong = false
                    fragment.initValue()
                    fragment.setCradleBoilView()
                    fragment.setBoilOptionView()
                    fragment.handlerBubble.removeMessages(fragment.HANDLER_MSG_NO_BOILING)
                    fragment.handlerBubble.sendEmptyMessage(fragment.HANDLER_MSG_NO_BOIL_END)
                    // During a scan no disconnect popup is shown, and otherwise it appears only
                    // when checkBT returns true.
                    if (!fragment.isScannig) {
                        if (fragment.btManager!!.checkBT(fragment.activity, false)) {
                            fragment.disConnectPopup()
                        }
                    }
                }
            }
        }
    }
}
