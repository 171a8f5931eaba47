/*
 * Wayfinding profile settings; every field is nullable, including the idle timeout.
 */
package com.example.indoor

data class WayfindingConfig(
    val profileId: String?,
    val profileName: String?,
    val welcomeText: String?,
    val idleTimeout: Int?,
    val kioskUrl: String?
)
