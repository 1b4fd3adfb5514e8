/*
 * Holds one lead fixation on a listing, with a random UUID id and a mutable status that starts as
 * PENDING.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Each timestamp default reads the local clock separately and is formatted without a zone offset.
 */
data class FixationDto(
    val id: String = UUID.randomUUID().toString(),
    val ownerUserId: String,
    val listingId: String,
    val listingTitle: String = "",
    val leadName: String,
    val leadPhone: String,
    val leadEmail: String = "",
    val note: String = "",
    var status: String = "PENDING",
    var statusReason: String = "",
    val createdAtIso: String =
        DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
    var updatedAtIso: String =
        DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
)
