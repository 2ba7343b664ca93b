/*
 * Backs a list view of NoticeModel entries in listsData, inflating one row per notice that shows
 * the notice's title and a body text taken from resources. A right-side icon is hidden by default
 * and shown only when the notice's noticeType equals "NOTICE_TYPE_NOTICE_CLEAR". addItem appends
 * to the list passed to the constructor and then redraws the view.
 */
package com.evmetra.sido.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.evmetra.sido.R
import com.evmetra.sido.db.NoticeModel

import java.util.ArrayList

class NoticeAdapter constructor(
    val context: Context
    , val listsData :ArrayList<NoticeModel>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {


        val view = LayoutInflater.from(context).inflate(R.layout.view_list_item_notice, null)
        val title = view!!.findViewById<TextView>(R.id.listItemNoticeTitleTextview)

        val content = view!!.findViewById<TextView>(R.id.listItemNoticeTextview)
        val item = getItem(position)
        if(item is NoticeModel){
            title.text = item.title
            // The body text is the same string resource for every notice and does not depend on
            // the item.
            content.setText(R.string.notice_os_content)

            val clearIcon = view!!.findViewById<ImageView>(R.id.listItemNoticeIconRightImageview)
            // The icon is hidden before the type check, so it stays hidden for any type other than
            // the clear type, including null or empty.
            clearIcon.visibility = View.GONE

            if(item.noticeType != null && item.noticeType != ""){
                if(item.noticeType == "NOTICE_TYPE_NOTICE_CLEAR"){
                    clearIcon.visibility = View.VISIBLE
                }
            }


        }

        return view
    }

    override fun getItem(position: Int): Any {
        return listsData.get(position)
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return listsData.size
    }

    fun addItem(item: NoticeModel){
        if(listsData != null){
            listsData.add(item)
        }
        notifyDataSetChanged()
    }

}
