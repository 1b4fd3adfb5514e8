/*
 * One status change, with its local time and optional note.
 */
package com.valranor.panel

data class DealTimelineEntry(
    val status: String,
    val occurredAtIso: String,
    val note: String = "",
)
