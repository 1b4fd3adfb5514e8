package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Demo payment intent record. */
data class DemoPaymentDto(
    val id: String = UUID.randomUUID().toString(),
    val ownerUserId: String = "",
    val listingId: String = "",
    val listingTitle: String = "",
    val dealId: String? = null,
    val purpose: String = "VIEWING_SLOT",
    val amountAmd: Long = 0,
    val note: String = "",
    val result: String = "SUCCESS",
    val resultReason: String = "",
    val isDemo: Boolean = true,
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
)
