/*
 * Holds one session record: its token, owning user id and creation time as text.
 */
package com.valranor.panel

data class SessionDto(
    val token: String,
    val userId: String,
    val createdAtIso: String,
)
