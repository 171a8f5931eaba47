/*
 * One line of an order: product id, name, quantity and price.
 */
package com.example.indoor

data class DriveOrderItem(
    val productId: String,
    val name: String,
    val quantity: Int,
    val price: Double
)
