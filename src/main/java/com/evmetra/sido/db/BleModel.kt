/*
 * Holds one stored device row; only the two timestamps can change, and they are the only fields
 * updateDevice writes back.
 */
package com.evmetra.sido.db

class BleModel(
    val address: String,
    val name: String,
    val uuid: String,
    val urType: Int,
    var lastConnectTime: Long,
    var lastClearTime: Long,
)
