/*
 * One playlist entry: media or widget reference, URL, type, duration and order.
 */
package com.example.indoor

data class PlaylistItem(val id: String, val mediaId: String?, val widgetId: String?, val mediaName: String, val mediaUrl: String, val mediaType: String, val duration: Int, val playFull: Boolean?, val order: Int)
