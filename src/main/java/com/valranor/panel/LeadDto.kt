/*
 * Holds one lead owned by a user, defaulting to a manual call entry with status NEW, an id like
 * "lead-" plus eight UUID characters, and ISO local date-time stamps; status, fixationId and
 * updatedAtIso can change in place.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

data class LeadDto(
    val id: String = "lead-" + UUID.randomUUID().toString().take(8),
    val ownerUserId: String,
    val listingId: String = "",
    val listingTitle: String = "",
    val name: String,
    val phone: String,
    val email: String = "",
    val source: String = "MANUAL",
    val channel: String = "CALL",
    val message: String = "",
    var status: String = "NEW",
    var fixationId: String? = null,
    val createdAtIso: String = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
    var updatedAtIso: String = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
)
