/*
 * Holds one ticket reply: author, body and an ISO local date-time stamp taken when it is
 * constructed.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

data class TicketReply(
    val author: String,
    val body: String,
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
)
