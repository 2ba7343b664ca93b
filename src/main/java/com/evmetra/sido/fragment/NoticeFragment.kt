/*
 * Lists the stored notices, marks unread ones as read once loaded, and offers a clear prompt for
 * clear-type notices. initView loads notices from the database into the adapter after the view
 * exists. Tapping a clear notice opens a yes/no dialog. Confirming it stamps the matching device's
 * last clear time, removes the notice from storage and from the list, and sends a clear message to
 * a connected device.
 */
package com.evmetra.sido.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import com.evmetra.sido.R
import com.evmetra.sido.adapter.NoticeAdapter
import com.evmetra.sido.db.NoticeModel
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const
import com.evmetra.sido.view.CommonDialog

import java.util.ArrayList

class NoticeFragment : BaseFragment() {

    var mDialog: CommonDialog? = null

    lateinit var noticeList: ArrayList<NoticeModel>

    lateinit var adapter: NoticeAdapter

    /**
     * Position indexes noticeList directly, and the footer is added as non-selectable, so it never
     * reaches this listener. Notice types other than NOTICE_TYPE_NOTICE_CLEAR are ignored.
     */
    val onItemClickLister = AdapterView.OnItemClickListener { parent, view, position, l ->
        noticeList[position].let {
            when (it.noticeType) {
                "NOTICE_TYPE_NOTICE_CLEAR" -> clearPopup(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_notice, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    /**
     * This must run after onCreateView, because it dereferences view with !! to find the list.
     */
    fun initView() {
        noticeList =  dbManager!!.selectNotices()
        CLOG.debug("initView() list.size=" + noticeList.size)
        adapter = NoticeAdapter(activity!!, noticeList)
        view!!.findViewById<ListView>(R.id.noticeListview).adapter = adapter
        view!!.findViewById<ListView>(R.id.noticeListview).setOnItemClickListener(onItemClickLister)
        view!!.findViewById<ListView>(R.id.noticeListview).addFooterView(layoutInflater.inflate(R.layout.view_list_item_notice_footer, null), null, false)
        // mark unread notices as read
        for (model in noticeList) {
            if (model.state == Const.NOTICE_STATE_NO_READ) {
                // Only notices that were unread are written back, so already-read ones cause no
                // database update.
                model.state = Const.NOTICE_STATE_READ
                dbManager!!.updateNotice(model)
            }
        }
    }

    fun clearPopup(nm: NoticeModel) {
        CLOG.debug("clearPopup() mDialog=" + mDialog)
        // A tap while the dialog is still showing is ignored, so dialogs do not stack.
        if (mDialog != null) {
            if (mDialog!!.isShowing()) {
                return
            }
        }
        mDialog = CommonDialog(activity!!)
        mDialog!!.setContent(R.string.popup_clear_stockholm)
        mDialog!!.setCancelButton(R.string.popup_no, NoticeFragmentClearPopupCallback())
        mDialog!!.setConfirmButton(R.string.popup_yes, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                // Only the first device with the notice's address gets the new clear time; if none
                // is found, the notice is still deleted.
                val list = dbManager!!.selectDevices(nm.btAddress)
                if (list.size > 0) {
                    list[0].lastClearTime = System.currentTimeMillis()
                    dbManager!!.updateDevice(list[0])

                }
                dbManager!!.deleteNotice(nm)
                // The notice is removed from the adapter's backing list before the refresh, so its
                // row disappears immediately.
                noticeList.remove(nm)
                adapter.notifyDataSetChanged()
                // S#UC is sent only when a device is connected; otherwise only the local records
                // change.
                if (btManager != null && btManager!!.currentConnectedDevice != null) {
                    btManager!!.sendMessage("S#UC")
                }
            }
        })
        mDialog!!.show()
    }

}
