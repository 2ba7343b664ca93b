/*
 * Backs a list view of BLE scan results, inflating one row per BleDevice in listsData and showing
 * the name of the wrapped device. addItem appends a result and redraws the view, so rows appear in
 * the order that results are added.
 */
package com.evmetra.sido.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.evmetra.sido.R
import com.evmetra.sido.bluetooth.BleDevice

import java.util.ArrayList

class ScanAdapter constructor(
    val context : Context,
    val listsData :ArrayList<BleDevice>
) : BaseAdapter() {





    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {


        val view = LayoutInflater.from(context).inflate(R.layout.view_list_item, null)
        val bleName = view!!.findViewById<TextView>(R.id.listItemBleName)

        val item = getItem(position)
        if(item is BleDevice){
            // A device that reports no name gets a fixed placeholder label instead.
            if(item.device.name != null){
                bleName.text =  item.device.name
            }else{
                bleName.text = "이름없음"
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

    fun addItem(item: BleDevice){
        if(listsData != null){
            listsData.add(item)
        }
        notifyDataSetChanged()
    }


}
