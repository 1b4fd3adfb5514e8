package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** A user's saved search. */
data class SavedSearchDto(
    val id: String = "ss-" + UUID.randomUUID().toString().take(8),
    val ownerUserId: String,
    val name: String,
    val dealType: String = "",
    val segment: String = "",
    val marz: String = "",
    val priceMin: Long? = null,
    val priceMax: Long? = null,
    val rooms: Int? = null,
    val query: String = "",
    /** Number of listings last seen (markSeen updates it). */
    val seenSnapshot: Int = 0,
    /** Ids of the listings last seen. */
    val seenListingIds: List<String> = emptyList(),
    val notifyEnabled: Boolean = true,
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
)
