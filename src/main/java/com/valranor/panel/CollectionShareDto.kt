package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Public share link of a collection. */
data class CollectionShareDto(
    val collectionId: String,
    val token: String,
    var revoked: Boolean = false,
    var views: Long = 0L,
    var uniqueVisitorHashes: MutableList<String> = mutableListOf(),
    val createdAtIso: String =
        DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
    var perListing: MutableMap<String, Long> = LinkedHashMap(),
)
