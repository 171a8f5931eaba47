/*
 * Describes a device's playlist reply with nested queue and wayfinding settings; every field is
 * nullable and may be absent.
 */
package com.example.indoor

data class PlaylistResponse(
    val deviceId: String?,
    val deviceName: String?,
    val companyId: String?,
    val companyName: String?,
    val orientation: String?,
    val playlistVersion: String?,
    val isDrive: Boolean?,
    val items: List<PlaylistItem>?,
    val queueConfig: QueueConfig?,
    val wayfindingConfig: WayfindingConfig?
)
