/*
 * Holds one listing's availability ranges and owner; updatedAtIso defaults to local time at
 * construction.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

data class RentalCalendarDto(
    val listingId: String,
    val ownerUserId: String = "",
    val ranges: List<RentalRangeDto> = emptyList(),
    val updatedAtIso: String = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
)
