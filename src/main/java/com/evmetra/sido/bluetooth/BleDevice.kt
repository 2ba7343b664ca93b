/*
 * Pairs an Android BluetoothDevice with an RSSI value; both fields can be reassigned.
 */
package com.evmetra.sido.bluetooth

import android.bluetooth.BluetoothDevice

data class BleDevice(var device: BluetoothDevice, var rssi: Int)
