/*
 * Holds one listing review; rating is not clamped here, and createdAtIso defaults to the current
 * local date-time in ISO form, which RentalReviewsStore sorts on.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

data class RentalReviewDto(
    val id: String = UUID.randomUUID().toString().take(12),
    val listingId: String,
    val authorUserId: String,
    val authorName: String,
    val rating: Int,
    val comment: String = "",
    val stayFromIso: String = "",
    val stayToIso: String = "",
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
)
