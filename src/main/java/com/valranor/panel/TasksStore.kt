/*
 * Keeps every task as one JSON array in a single file and serves per-owner reads and edits. Each
 * public method takes the instance lock and loads the whole list through load. Writes then change
 * it in memory and rewrite the entire file through persist. The lock therefore covers the full
 * read-modify-write cycle for callers of the same instance.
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

class TasksStore(
    private val gson: Gson,
    private val file: Path,
) {
    /**
     * The lock only orders callers that share this instance. Other instances or processes using
     * the same file are not coordinated by it.
     */
    private val lock = Any()

    fun listForUser(userId: String): List<TaskDto> =
        synchronized(lock) {
            load().filter { it.ownerUserId == userId }
                .sortedWith(compareBy<TaskDto>({ it.status == "DONE" }).thenBy { it.dueAtIso })
        }

    fun add(dto: TaskDto): TaskDto =
        synchronized(lock) {
            val all = load().toMutableList()
            // New tasks go to index 0, and no check is made for an existing id.
            all.add(0, dto)
            persist(all)
            dto
        }

    fun setStatus(id: String, userId: String, status: String): TaskDto? =
        synchronized(lock) {
            val all = load().toMutableList()
            // A match needs both id and owner, so another user's task counts as not found and the
            // method returns null.
            val idx = all.indexOfFirst { it.id == id && it.ownerUserId == userId }
            if (idx < 0) return@synchronized null
            // copy leaves the loaded object unchanged and stamps a fresh updatedAtIso on the
            // replacement.
            val updated = all[idx].copy(
                status = status,
                updatedAtIso = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
            )
            all[idx] = updated
            persist(all)
            updated
        }

    fun delete(id: String, userId: String): Boolean =
        synchronized(lock) {
            val all = load().toMutableList()
            // removeIf drops every entry matching id and owner, and the file is rewritten only
            // when something was removed.
            val removed = all.removeIf { it.id == id && it.ownerUserId == userId }
            if (removed) persist(all)
            removed
        }

    private fun load(): List<TaskDto> {
        // A missing file and blank content both load as an empty list.
        if (!Files.isRegularFile(file)) return mutableListOf()
        val raw = Files.readString(file, StandardCharsets.UTF_8)
        if (raw.isBlank()) return mutableListOf()
        // Malformed content throws, so no write replaces the stored tasks.
        return gson.fromJson<List<TaskDto>>(raw, listType) ?: mutableListOf()
    }

    private fun persist(list: List<TaskDto>) {
        // Parent directories are created first so the first write to a fresh path succeeds.
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }

    companion object {
        /**
         * The TypeToken keeps the element type through erasure so Gson builds TaskDto objects
         * rather than generic maps.
         */
        private val listType: Type = object : TypeToken<MutableList<TaskDto>>() {}.type
    }
}
