package com.evmetra.sido.bluetooth

/**
 * Result of an asynchronous Bluetooth call, e.g. CBluetoothManager.connect: code 0 with a Boolean.
 */
interface Callback {
    fun onCallback(type: Int, result: Any?)
}
