/*
 * Keeps team invites as a JSON array in one file, reading the whole file on each call and
 * rewriting it after each change. Every public method holds the same lock, so the
 * read-modify-write in create or consume can't interleave with another call on this instance. An
 * invite gets a random token when created and can be consumed once, which records the user and
 * time.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class InvitesStore(
    private val gson: Gson,
    private val file: Path
) {
    private val lock = Any()
    private val random = SecureRandom()

    /**
     * A blank agency matches every invite; otherwise names compare ignoring case, so "North" and
     * "north" list the same invites.
     */
    fun listForAgency(agency: String): List<TeamInviteDto> = synchronized(lock) {
        load().filter { it.agency.equals(agency, ignoreCase = true) || agency.isBlank() }
    }

    fun create(agency: String, role: String, createdByUserId: String): TeamInviteDto = synchronized(lock) {
        val token = randomToken()
        val invite = TeamInviteDto(
            token = token,
            agency = agency,
            role = role.ifBlank { "AGENT" },
            createdByUserId = createdByUserId
        )

        val list = load().toMutableList()
        // Inserting at index 0 keeps the stored list newest first.
        list.add(0, invite)
        persist(list)
        invite
    }

    fun consume(token: String, userId: String): TeamInviteDto? = synchronized(lock) {
        val list = load().toMutableList()
        // Only an unused invite matches, so a second consume with the same token returns null and
        // writes nothing.
        val idx = list.indexOfFirst { it.token == token && it.usedByUserId == null }
        if (idx < 0) return null

        val consumed = list[idx].copy(
            usedByUserId = userId,
            usedAtIso = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        )
        list[idx] = consumed
        persist(list)
        consumed
    }

    fun byToken(token: String): TeamInviteDto? = synchronized(lock) {
        load().firstOrNull { it.token == token }
    }

    private fun load(): MutableList<TeamInviteDto> {
        // A missing file or blank content counts as no invites.
        if (!Files.isRegularFile(file)) return mutableListOf()
        val text = Files.readString(file, StandardCharsets.UTF_8)
        if (text.isBlank()) return mutableListOf()

        // Unparseable content throws, so no write replaces the stored invites.
        return gson.fromJson<MutableList<TeamInviteDto>>(text, listType) ?: mutableListOf()
    }

    private fun persist(list: List<TeamInviteDto>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }

    /**
     * Builds 12 symbols from the 31-symbol alphabet, a hyphen and 4 more, giving 17 characters
     * such as "abc…-xyz2".
     */
    private fun randomToken(): String {
        val bytes = ByteArray(12)
        random.nextBytes(bytes)
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        val sb = StringBuilder(16)
        bytes.forEach {
            sb.append(alphabet[(it.toInt() and 0xFF) % alphabet.length])
        }
        sb.append('-')
        repeat(4) {
            sb.append(alphabet[random.nextInt(alphabet.length)])
        }
        return sb.toString()
    }

    companion object {
        private val listType: Type = object : TypeToken<MutableList<TeamInviteDto>>() {}.type
    }
}
