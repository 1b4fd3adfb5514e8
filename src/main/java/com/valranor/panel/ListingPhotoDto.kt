package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * DTO фото объекта.
 *
 * По умолчанию [id] — первые 12 символов случайного UUID,
 * [uploadedAtIso] — текущее локальное время в ISO-формате.
 */
data class ListingPhotoDto(
    val id: String = UUID.randomUUID().toString().take(12),
    val listingId: String,
    val ownerUserId: String,
    val storedName: String,
    val originalName: String = "",
    val mime: String = "image/jpeg",
    val sizeBytes: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val isCover: Boolean = false,
    val captionRu: String = "",
    val sortOrder: Int = 0,
    val uploadedAtIso: String = LocalDateTime.now()
        .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
)
