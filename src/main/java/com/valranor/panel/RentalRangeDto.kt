/*
 * Holds one date range as ISO text, with a 10-character random id, BOOKED status and today's ISO
 * date as defaults.
 */
package com.valranor.panel

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

data class RentalRangeDto(
    val id: String = UUID.randomUUID().toString().take(10),
    val fromIso: String,
    val toIso: String,
    val status: String = "BOOKED",
    val note: String = "",
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.now()),
)
