/*
 * Order reply from createDriveOrder and getOrderStatus: id, status text and total.
 */
package com.example.indoor

data class DriveOrderResponse(
    val id: String,
    val status: String,
    val total: Double
)
