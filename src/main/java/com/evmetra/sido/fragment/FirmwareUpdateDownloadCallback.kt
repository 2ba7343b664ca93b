/*
 * Relays download events to the firmware update fragment. Progress and errors are applied on the
 * UI thread, and a finished download schedules the update-mode step one second later.
 */
package com.evmetra.sido.fragment

import com.evmetra.sido.util.DownloadFileAsync

internal class FirmwareUpdateDownloadCallback (private val fragment: FirmwareUpdateFragment) : DownloadFileAsync.Callback {

    override fun OnCallback(key: Int, value: Any?) {
        if (key == DownloadFileAsync.DOWNLOAD_RESULT_PROGRESS_VALUE) {
            fragment.activity.runOnUiThread {
                if (value is Int) {
                    // Integer division scales the value down, so 50 becomes 10 and 4 becomes 0.
                    val progress = value / 5
                    fragment.setProgress(progress)
                }
            }
        } else if (key == DownloadFileAsync.DOWNLOAD_RESULT_PROGRESS_FINISH) {
            fragment.handler.sendEmptyMessageDelayed(fragment.HANDLER_STEP_2_SET_UPDATE_MODE, 1000)
        } else if (key == DownloadFileAsync.DOWNLOAD_RESULT_ERROR) {
            fragment.activity.runOnUiThread {
                fragment.errorDownloadPopup()
            }
        }
    }
}
