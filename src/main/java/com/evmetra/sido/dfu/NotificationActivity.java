/*
 * Activity opened from the update notification; it finishes at once without showing anything.
 */
package com.evmetra.sido.dfu;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTaskRoot();
        finish();
    }
}
