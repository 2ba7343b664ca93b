/*
 * Shows a message in a dialog with a confirm button and an optional cancel button, runs the
 * matching callback on a press and then closes itself. The constructor inflates the layout, routes
 * both buttons to the dialog's own onClick and starts in single-button form. Calling
 * setCancelButton switches to the two-button form. Each resource-id overload resolves its string
 * and passes it to the String overload.
 */
package com.evmetra.sido.view

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.evmetra.sido.R

class CommonDialog(context: Context) : Dialog(context), View.OnClickListener {

    interface CommonDialogCallback {
        fun OnCallback(key: Int, value: Any?)
    }

    var root: View
    lateinit var cancelBtn: Button
    lateinit var confirmBtn: Button
    lateinit var popupCancelLine: View

    var mCancelCallback: CommonDialogCallback? = null
    var mConfirmCallback: CommonDialogCallback? = null

    init {
        this.window!!.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Must come before setContentView below; Android refuses window features once content has
        // been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // The cast needs the root of dialog_common to be a LinearLayout, or construction throws
        // ClassCastException.
        root = LayoutInflater.from(context).inflate(R.layout.dialog_common, null) as LinearLayout
        this.popupCancelLine = root.findViewById(R.id.popupCancelLine)
        this.cancelBtn = root.findViewById(R.id.btnCancel)
        this.confirmBtn = root.findViewById(R.id.btnConfirm)

        this.cancelBtn.setOnClickListener(this)
        this.confirmBtn.setOnClickListener(this)

        // Single-button layout until a cancel button is configured
        this.cancelBtn.visibility = View.GONE
        this.popupCancelLine.visibility = View.GONE
        this.confirmBtn.setBackgroundResource(R.drawable.btn_popup_one_selector)

        super.setContentView(root)
    }

    fun setContent(stringId: Int) {
        val msg = context.getString(stringId)
        setContent(msg)
    }

    /**
     * Looks the view up on every call instead of keeping a reference.
     */
    fun setContent(s: String) {
        (root.findViewById(R.id.content) as TextView).text = s
    }

    fun setConfirmButton(
        stringId: Int,
        callback: CommonDialogCallback
    ) {
        val txt = context.getString(stringId)
        setConfirmButton(txt, callback)
    }

    fun setConfirmButton(
        txt: String,
        callback: CommonDialogCallback
    ) {
        confirmBtn.text = txt
        // Replaces any earlier confirm callback; without one, a confirm press still dismisses.
        mConfirmCallback = callback
    }

    fun setCancelButton(
        stringId: Int,
        callback: CommonDialogCallback
    ) {
        val txt = context.getString(stringId)
        setCancelButton(txt, callback)
    }

    fun setCancelButton(
        txt: String,
        callback: CommonDialogCallback
    ) {
        cancelBtn.text = txt
        mCancelCallback = callback
        // Nothing hides these again, so after this call the dialog keeps both buttons.
        this.cancelBtn.visibility = View.VISIBLE
        this.popupCancelLine.visibility = View.VISIBLE
        this.confirmBtn.setBackgroundResource(R.drawable.btn_popup_right_selector)
    }

    /**
     * Both buttons send key 1 and a null value, so a callback shared by both can't tell them
     * apart. Each callback runs before the dialog is dismissed.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btnCancel) {
            mCancelCallback?.let {
                it.OnCallback(1, null)
            }
            dismiss()
        } else if (v.id == R.id.btnConfirm) {
            mConfirmCallback?.let {
                it.OnCallback(1, null)
            }
            dismiss()
        } else
            dismiss()
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
    }
}
