package com.evmetra.sido.fragment

import com.evmetra.sido.view.CommonDialog

/**
 * Ignores key and value; pressing this dialog button triggers nothing further here.
 */
class MainFragmentDeviceBoilOffPopupCallback : CommonDialog.CommonDialogCallback {
    override fun OnCallback(key: Int, value: Any?) {
    }
}
