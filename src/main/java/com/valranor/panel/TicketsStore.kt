/*
 * Keeps support tickets as a single JSON array in a file. Each public method takes the shared
 * lock, reads the whole list through load, changes it in memory and writes it all back through
 * persist. Callers of this instance therefore never interleave their updates.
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

class TicketsStore(
    private val gson: Gson,
    private val file: Path,
) {
    /**
     * One monitor for every public method, so two updates cannot both load the old list and then
     * overwrite each other.
     */
    private val lock = Any()

    fun listForUser(userId: String): List<TicketDto> = synchronized(lock) {
        load().filter { it.ownerUserId == userId }
    }

    fun add(dto: TicketDto): TicketDto = synchronized(lock) {
        val all = load().toMutableList()
        // Index 0 keeps the newest ticket first.
        all.add(0, dto)
        // добавляем авто-ответ поддержки
        val canned = TicketReply(
            author = "Поддержка ValraNor",
            body = "Спасибо за обращение! Демо-режим: реальный оператор не подключён. Мы скоро ответим в этом окне.",
        )
        // The canned reply is added after dto went into the list, but it is the same object, so
        // persist writes the reply and the returned dto includes it.
        dto.replies.add(canned)
        persist(all)
        dto
    }

    fun reply(id: String, reply: TicketReply): TicketDto? = synchronized(lock) {
        val all = load().toMutableList()
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return@synchronized null
        val cur = all[idx]
        cur.replies.add(reply)
        // The data class copy is shallow, so updated shares the replies list just extended and
        // only gets a new timestamp.
        val updated = cur.copy(updatedAtIso = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()))
        all[idx] = updated
        persist(all)
        updated
    }

    fun setStatus(id: String, userId: String, status: String): TicketDto? = synchronized(lock) {
        val all = load().toMutableList()
        // The id and owner must both match, so another user's ticket id returns null.
        val idx = all.indexOfFirst { it.id == id && it.ownerUserId == userId }
        if (idx < 0) return@synchronized null
        val updated = all[idx].copy(
            status = status,
            updatedAtIso = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()),
        )
        all[idx] = updated
        persist(all)
        updated
    }

    private fun load(): MutableList<TicketDto> {
        // A missing file or blank content means no tickets yet.
        if (!Files.isRegularFile(file)) return mutableListOf()
        val raw = Files.readString(file, StandardCharsets.UTF_8)
        if (raw.isBlank()) return mutableListOf()
        // Unparseable content throws, so no persist writes over the file.
        return gson.fromJson<MutableList<TicketDto>>(raw, listType) ?: mutableListOf()
    }

    private fun persist(list: List<TicketDto>) {
        // Creates parent directories on the first write.
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }

    companion object {
        private val listType: Type =
            object : TypeToken<MutableList<TicketDto>>() {}.type
    }
}
