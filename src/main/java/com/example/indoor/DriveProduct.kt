package com.example.indoor

/**
 * A product of the company's drive store, as getDriveProducts returns it. imageUrl may be absolute
 * or a path under the server's uploads.
 */
data class DriveProduct(
    val id: String,
    val name: String,
    val price: Double,
    val imageUrl: String?,
    val description: String?
)
