/*
 * Payment data from getOrderPayment; qrCode and brCode may be null.
 */
package com.example.indoor

data class DrivePaymentResponse(
    val qrCode: String?,
    val brCode: String?,
    val paymentMethod: String,
    val amount: Double
)
