/*
 * Keeps all users' deals in one JSON file, loading the whole file on each call and rewriting it
 * whole after each change. Every public method holds one lock, so this instance never interleaves
 * one change's load and persist with another's.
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

/**
 * Writes the agency's "sales pipeline" records to disk as JSON; an unparsable file throws, as load says.
 */
class DealStore(private val gson: Gson, private val file: Path) {

    private val lock = Any()

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    fun listForUser(userId: String): List<DealDto> = synchronized(lock) {
        load().filter { it.ownerUserId == userId }
    }

    fun get(id: String): DealDto? = synchronized(lock) {
        load().firstOrNull { it.id == id }
    }

    fun add(dto: DealDto): DealDto = synchronized(lock) {
        val list = load().toMutableList()
        // Index 0 keeps the list newest first, so listForUser returns the latest deal first.
        list.add(0, dto)
        persist(list)
        dto
    }

    fun setStatus(id: String, status: String, note: String = ""): DealDto? = synchronized(lock) {
        val list = load().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // An unknown id returns null and leaves the file untouched.
        if (idx < 0) return@synchronized null
        val cur = list[idx]
        val now = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
        // The timeline is copied rather than edited in place, so cur.timeline stays as it was; for
        // example, entries [QUOTE] become [SIGNED, QUOTE].
        val newTimeline = cur.timeline.toMutableList().apply {
            add(0, DealTimelineEntry(status, now, note))
        }
        val updated = cur.copy(status = status, timeline = newTimeline, updatedAtIso = now)
        list[idx] = updated
        persist(list)
        updated
    }

    private fun load(): List<DealDto> {
        // A missing file, or a directory at the path, reads as no deals.
        if (!Files.isRegularFile(file)) return emptyList()
        val text = Files.readString(file, StandardCharsets.UTF_8)
        if (text.isBlank()) return emptyList()
        // Unparseable JSON throws, so no add or setStatus writes over the file.
        return gson.fromJson<List<DealDto>>(text, listType) ?: emptyList()
    }

    private fun persist(list: List<DealDto>) {
        // Creates parent folders on the first write; writeString then replaces the old contents
        // whole.
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }

    companion object {
        /**
         * TypeToken keeps the List<DealDto> element type, which erasure would lose, so Gson builds
         * DealDto objects.
         */
        private val listType: Type = object : TypeToken<List<DealDto>>() {}.type
    }
}
