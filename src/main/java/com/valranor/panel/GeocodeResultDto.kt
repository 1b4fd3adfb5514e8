package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Кэшированный результат геокодирования: lat/lon + метка источника.
 *
 * Хранится в JSON-объекте кеша, ключ — строка `query|bias` в нижнем регистре.
 */
data class GeocodeResultDto(
    val query: String,
    val lat: Double,
    val lon: Double,
    val displayName: String = "",
    val source: String = "nominatim",
    val cachedAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
)
