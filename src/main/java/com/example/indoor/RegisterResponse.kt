/*
 * Carries the device id and pairing code, both declared non-nullable.
 */
package com.example.indoor

data class RegisterResponse(
    val deviceId: String,
    val pairingCode: String
)
