/*
 * Holds one support ticket with its owner, text, category, status and a mutable reply list,
 * timestamped as ISO local date-time text.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * The default id is tkt- plus the first 8 characters of a random UUID string, for example
 * tkt-1a2b3c4d.
 */
data class TicketDto(
    val id: String = "tkt-${UUID.randomUUID().toString().take(8)}",
    val ownerUserId: String,
    val subject: String,
    val body: String,
    val category: String = "GENERAL",
    var status: String = "OPEN",
    val replies: MutableList<TicketReply> = mutableListOf(),
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
    var updatedAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
)
