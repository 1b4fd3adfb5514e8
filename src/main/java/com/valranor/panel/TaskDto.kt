/*
 * One task record that TasksStore filters and matches by owner and id. When the constructor gets
 * no values for them, defaults fill in the id, kind, status and both timestamps.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

data class TaskDto(
    val id: String = "task-" + UUID.randomUUID().toString().take(8),
    val ownerUserId: String,
    val title: String,
    val dueAtIso: String,
    val kind: String = "GENERIC",
    val dealId: String? = null,
    val listingId: String? = null,
    val leadId: String? = null,
    var status: String = "OPEN",
    val note: String = "",
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
    var updatedAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
)
