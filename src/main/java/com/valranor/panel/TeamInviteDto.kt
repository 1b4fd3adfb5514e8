/*
 * Holds a team invite token for an agency and role; its two used-by fields start null and are var,
 * so they can be set after creation.
 */
package com.valranor.panel

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

data class TeamInviteDto(
    val token: String,
    val agency: String,
    val role: String,
    val createdByUserId: String,
    var usedByUserId: String? = null,
    val createdAtIso: String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
    var usedAtIso: String? = null
)
