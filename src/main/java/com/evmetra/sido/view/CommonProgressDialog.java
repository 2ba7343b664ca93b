/*
 * Shows a titleless dialog with a transparent window background and the common progress layout as
 * content. The no-title request comes before setContentView, as Android requires.
 */
package com.evmetra.sido.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.evmetra.sido.R;

public class CommonProgressDialog extends Dialog {

    @SuppressWarnings("deprecation")
    public CommonProgressDialog(Context context) {
        super(context);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        super.setContentView(R.layout.dialog_progress_common);
    }

}
