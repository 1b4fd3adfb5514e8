package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** JSON-сериализуемая запись подписки. */
data class SubscriptionRecordDto(
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val plan: String,
    val activatedAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
    val activeUntilIso: String,
    val source: String = "MOCK",
    val priceAmd: Long = 0L,
    val note: String = "",
)
