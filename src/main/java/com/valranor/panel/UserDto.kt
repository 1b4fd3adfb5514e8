/*
 * Holds one user's profile record, where only id, phone and name have no defaults and must be
 * supplied.
 */
package com.valranor.panel

/**
 * Only the theme, locale, plan and planUntilIso fields are var and can change in place; data-class
 * equality compares every field.
 */
data class UserDto(
    val id: String,
    val phone: String,
    val name: String,
    val email: String? = null,
    val role: String = "AGENT",
    val agency: String = "",
    val position: String = "",
    val agentNumber: String = "",
    val verificationStatus: String = "ACTIVE",
    var themePreference: String = "system",
    var locale: String = "ru",
    var plan: String = "BASIC",
    var planUntilIso: String = "",
    val createdAtIso: String = ""
)
