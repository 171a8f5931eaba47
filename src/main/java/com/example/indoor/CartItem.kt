/*
 * Pairs a product with a mutable quantity that CartAdapter edits in place.
 */
package com.example.indoor

data class CartItem(
    val product: DriveProduct,
    var quantity: Int
)
