/*
 * Keeps fixation records in a single JSON array file. Every call rereads the whole file, and every
 * change rewrites it whole. Each method that touches the file runs under one shared lock, so one
 * call's load‑modify‑persist sequence cannot interleave with another call on the same instance.
 * New records go to the front, so the file lists the most recently added first. A status change
 * replaces its record in place with a new timestamp.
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
 * Хранилище фиксаций на файле [file] (JSON-массив).
 *
 * Любые операции чтения-изменения-записи идут через [synchronized] —
 * это простая защита от гонки между параллельными вызовами.
 */
class FixationStore(private val gson: Gson, private val file: Path) {

    /**
     * This lock only orders calls made through this instance. Another instance or process writing
     * the same file is not covered by it.
     */
    private val lock = Any()

    fun all(): List<FixationDto> = synchronized(lock) { load() }

    fun listForUser(userId: String): List<FixationDto> =
        synchronized(lock) { load().filter { it.ownerUserId == userId } }

    /**
     * Returns the first match in file order, which is the newest one added.
     */
    fun findDuplicate(listingId: String, leadPhone: String): FixationDto? = synchronized(lock) {
        load().firstOrNull {
            // Spaces are stripped from both phones, so "+374 10 123" matches "+37410123". Only
            // PENDING or CONFIRMED records count as duplicates, so records in any other status
            // never block a new one.
            it.listingId == listingId &&
                it.leadPhone.replace(" ", "") == leadPhone.replace(" ", "") &&
                (it.status == "PENDING" || it.status == "CONFIRMED")
        }
    }

    fun add(dto: FixationDto): FixationDto = synchronized(lock) {
        val list = load().toMutableList()
        // Index 0 keeps the newest record first. This method does no duplicate or id check of its
        // own.
        list.add(0, dto)
        persist(list)
        dto
    }

    fun get(id: String): FixationDto? = synchronized(lock) { load().firstOrNull { it.id == id } }

    fun updateStatus(id: String, status: String, reason: String = ""): FixationDto? = synchronized(lock) {
        val list = load().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // An unknown id returns null and leaves the file untouched.
        if (idx < 0) return null
        // This is a local timestamp with no zone offset.
        val now = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
        // The copy keeps every other field. Because reason defaults to an empty string, calling
        // without a reason clears the earlier one.
        val updated = list[idx].copy(status = status, statusReason = reason, updatedAtIso = now)
        list[idx] = updated
        persist(list)
        updated
    }

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    // ───────────── внутреннее

    private fun load(): List<FixationDto> {
        // A missing file or blank text reads as an empty list; JSON that fails to parse throws, so
        // no write replaces the file.
        if (!Files.isRegularFile(file)) return emptyList()
        val text = Files.readString(file, StandardCharsets.UTF_8)
        if (text.isBlank()) return emptyList()
        // Gson yields null for the literal text "null", which is mapped to an empty list here.
        return gson.fromJson<List<FixationDto>>(text, listType) ?: emptyList()
    }

    private fun persist(list: List<FixationDto>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }

    companion object {
        /**
         * The TypeToken keeps the generic element type, so Gson builds FixationDto elements rather
         * than untyped maps.
         */
        private val listType: Type = object : TypeToken<List<FixationDto>>() {}.type
    }
}
