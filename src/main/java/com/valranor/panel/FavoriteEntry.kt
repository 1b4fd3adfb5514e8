/*
 * Pairs a user with a listing, stamped with local creation time as ISO text.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

data class FavoriteEntry(
    val userId: String,
    val listingId: String,
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
)
