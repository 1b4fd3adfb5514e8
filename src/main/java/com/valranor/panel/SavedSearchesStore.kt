package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Saved searches — one JSON file. Concurrent mutation is guarded by a `synchronized` monitor.
 */
class SavedSearchesStore(
    private val gson: Gson,
    private val file: Path,
) {
    /**
     * Each public method loads, changes and rewrites the whole file under this lock, which guards
     * only this instance.
     */
    private val lock = Any()

    fun listForUser(userId: String): List<SavedSearchDto> = synchronized(lock) {
        load().filter { it.ownerUserId == userId }
    }

    fun add(dto: SavedSearchDto): SavedSearchDto = synchronized(lock) {
        val list = load().toMutableList()
        list.add(0, dto)  // newest first
        persist(list)
        dto
    }

    fun delete(id: String, userId: String): Boolean = synchronized(lock) {
        val list = load().toMutableList()
        // Another user's id removes nothing, and the file is rewritten only when something was
        // removed.
        val removed = list.removeIf { it.id == id && it.ownerUserId == userId }
        if (removed) persist(list)
        removed
    }

    fun markSeen(id: String, userId: String, currentIds: List<String>): SavedSearchDto? = synchronized(lock) {
        val list = load().toMutableList()
        val idx = list.indexOfFirst { it.id == id && it.ownerUserId == userId }
        // Null when no search has this id for this user.
        if (idx < 0) return@synchronized null
        val updated = list[idx].copy(
            seenSnapshot = currentIds.size,
            seenListingIds = currentIds,
        )
        list[idx] = updated
        persist(list)
        updated
    }

    private fun load(): MutableList<SavedSearchDto> {
        if (!Files.isRegularFile(file)) return mutableListOf()
        val text = Files.readString(file, StandardCharsets.UTF_8)
        if (text.isBlank()) return mutableListOf()
        // A null parse reads as an empty list, the same as a missing or blank file; malformed
        // JSON throws, so no add writes over the other users' searches.
        return gson.fromJson<MutableList<SavedSearchDto>>(text, listType) ?: mutableListOf()
    }

    private fun persist(list: List<SavedSearchDto>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }

    companion object {
        private val listType: Type = object : TypeToken<MutableList<SavedSearchDto>>() {}.type
    }
}
