/*
 * Backs a list view of BleModel entries in listsData, inflating one row per entry that shows the
 * entry's name and a connected or disconnected label and icon. A row counts as connected when its
 * name equals the name of the device that CBluetoothManager reports as currently connected.
 * addItem appends to the list passed to the constructor and then redraws the view.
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
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.db.BleModel

import java.util.ArrayList

class DevicesAdapter constructor(
    val context: Context
    , val listsData :ArrayList<BleModel>
    , val btManager: CBluetoothManager) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {


        val view = LayoutInflater.from(context).inflate(R.layout.view_list_item_device_manager, null)
        val bleName = view!!.findViewById<TextView>(R.id.listItemBleName)

        val status = view!!.findViewById<TextView>(R.id.listItemConnect)
        val item = getItem(position) as BleModel
        if (item.name != null) {
            bleName.text = item.name
        } else {
            // A null name is shown as a fixed placeholder label.
            bleName.text = "이름없음"
        }

        val icon = view.findViewById<ImageView>(R.id.listItemImageview)

        if(btManager != null && btManager.currentConnectedDevice != null){
            val currentDevicesInfo = btManager.currentConnectedDevice

            // The match is by name only, so every entry with the same name as the connected device
            // is shown as connected.
            if(currentDevicesInfo.name == item.name){
                status.text = context.resources.getString(R.string.device_detail_msg_connect)
                icon.setBackgroundResource(R.drawable.list_device_add_active_icon)
                // Returning here skips the disconnected label and icon set below.
                return view
            }

        }


        // This branch covers every row whose name does not match, and every row when no device is
        // connected.
        status.text = context.resources.getString(R.string.device_detail_msg_disconnect)
        icon.setBackgroundResource(R.drawable.list_device_add_disable_icon)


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

    fun addItem(item: BleModel){
        if(listsData != null){
            listsData.add(item)
        }
        notifyDataSetChanged()
    }


}
