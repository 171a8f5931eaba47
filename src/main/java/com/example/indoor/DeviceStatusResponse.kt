/*
 * Device status reply: id, name, whether paired, and a nullable pairing code.
 */
package com.example.indoor

data class DeviceStatusResponse(
    val deviceId: String,
    val isPaired: Boolean,
    val pairingCode: String?,
    val name: String
)
