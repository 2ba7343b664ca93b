/*
 * When confirmed with a connected device, this sets both bring-option flags and sends two option
 * requests, with the second sent 300 ms after the first.
 */
package com.evmetra.sido.fragment

import com.evmetra.sido.view.CommonDialog

class MainFragmentDeviceChangeAllOptionPopupCallback(val fragment: MainFragment) : CommonDialog.CommonDialogCallback {

    override fun OnCallback(key: Int, value: Any?) {
        fragment.apply {
            if (btManager != null && btManager!!.isConntected()) {
                bringOptionCB = true
                bringOptionCO = true
                btManager!!.sendMessage("C#B")
                h.postDelayed({
                    btManager!!.sendMessage("C#O")
                }, 300)
            }
        }
    }
}
