/*
 * Metadata for one uploaded listing document, linking the listing, its owner and the stored file
 * name.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * The default id is the first 12 characters of a random UUID: 8 hex digits, a hyphen, then 3 hex
 * digits.
 */
data class ListingDocumentDto(
    val id: String = UUID.randomUUID().toString().take(12),
    val listingId: String,
    val ownerUserId: String,
    val storedName: String,
    val originalName: String = "",
    val mime: String = "application/pdf",
    val sizeBytes: Long = 0L,
    /** Название на русском (опционально). */
    val titleRu: String = "",
    val kind: String = "GENERAL",
    val sortOrder: Int = 0,
    val uploadedAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
)
