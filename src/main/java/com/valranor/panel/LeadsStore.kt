/*
 * Keeps leads as one JSON array in a single file. Every call reads the whole file, and every
 * change rewrites it. Each public method holds one lock from load through persist, so
 * read-modify-write steps on this instance never interleave.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class LeadsStore(private val gson: Gson, private val file: Path) {
    private val lock = Any()

    fun listForUser(userId: String): List<LeadDto> = synchronized(lock) {
        load().filter { it.ownerUserId == userId }
    }

    fun add(dto: LeadDto): LeadDto = synchronized(lock) {
        val list = load().toMutableList()
        // New leads go in at index 0, so the file runs newest first, and listForUser keeps that
        // order.
        list.add(0, dto)
        persist(list)
        dto
    }

    fun get(id: String): LeadDto? = synchronized(lock) { load().find { it.id == id } }

    fun setStatus(id: String, status: String, fixationId: String? = null): LeadDto? = synchronized(lock) {
        val list = load().toMutableList()
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) return@synchronized null
        val updated = list[i].copy(
            status = status,
            fixationId = fixationId ?: list[i].fixationId,
            updatedAtIso = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
        )
        list[i] = updated
        persist(list)
        updated
    }

    fun delete(id: String, userId: String): Boolean = synchronized(lock) {
        val list = load().toMutableList()
        // The lead is removed only when both the id and the owner match, and the file is rewritten
        // only if a lead was removed.
        val removed = list.removeIf { it.id == id && it.ownerUserId == userId }
        if (removed) persist(list)
        removed
    }

    /**
     * A missing or blank file reads as empty. An unparseable one throws, so no write replaces it
     * with just the new list.
     */
    private fun load(): List<LeadDto> {
        if (!Files.isRegularFile(file)) return mutableListOf()
        val raw = Files.readString(file, StandardCharsets.UTF_8)
        if (raw.isBlank()) return mutableListOf()
        // If Gson returns null, an empty list is used instead.
        return gson.fromJson<List<LeadDto>>(raw, listType) ?: mutableListOf()
    }

    private fun persist(list: List<LeadDto>) {
        // Creating the parent directories first lets the first write succeed when they do not
        // exist yet.
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }

    companion object {
        private val listType: Type = object : TypeToken<MutableList<LeadDto>>() {}.type
    }
}
