/*
 * Queue display settings; only the two ticket fields are declared nullable.
 */
package com.example.indoor

data class QueueConfig(
    val id: String,
    val active: Boolean,
    val soundEnabled: Boolean,
    val showHistory: Boolean,
    val currentTicket: String?,
    val lastTickets: String?
)
