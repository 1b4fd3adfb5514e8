/*
 * Carries one deal between a lead and a listing, with a status timeline that DealStore.setStatus
 * adds to at the front, newest first.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

data class DealDto(
    val id: String = UUID.randomUUID().toString(),
    val ownerUserId: String,
    /** Fixation id linked to the lead card. */
    val fixationId: String? = null,
    /** Listing id. */
    val listingId: String,
    /** Listing title shown on screen. */
    val listingTitle: String = "",
    val leadName: String = "",
    val leadPhone: String = "",
    var status: String = "INTEREST",
    val timeline: MutableList<DealTimelineEntry> = mutableListOf(),
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
    var updatedAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
)
