/*
 * Body for createDriveOrder: device, company, order lines and chosen payment method.
 */
package com.example.indoor

data class DriveOrderRequest(
    val deviceId: String,
    val companyId: String,
    val items: List<DriveOrderItem>,
    val paymentMethod: String
)
