/*
 * Nordic DFU firmware-update service whose progress notification opens NotificationActivity.
 */
package com.evmetra.sido.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
