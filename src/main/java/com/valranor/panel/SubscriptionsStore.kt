/*
 * Keeps subscription records as one JSON array in a file, reading the whole list on every call and
 * rewriting it on each activation. Listing and activate's read-modify-write hold the same lock, so
 * within one instance two activations cannot drop each other's record. Writes go to a sibling temp
 * file, which is then moved over the target.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Хранилище mock-подписок панели в JSON-файле.
 */
class SubscriptionsStore(
    private val gson: Gson,
    private val file: Path,
) {

    private val lock = Any()

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    /** вернуть подписки по user → recent first */
    fun listForUser(userId: String): List<SubscriptionRecordDto> =
        synchronized(lock) {
            // Compares timestamp strings lexically, which gives time order for these ISO values of
            // equal layout.
            load().filter { it.userId == userId }.sortedByDescending { it.activatedAtIso }
        }

    /** Mock-активация: сразу активирует подписку и записывает её в файл. */
    fun activate(
        userId: String,
        plan: String,
        durationDays: Int = 30,
        priceAmd: Long = 0L,
        source: String = "MOCK",
        note: String = "",
    ): SubscriptionRecordDto {
        // Start and expiry come from the same instant, so durationDays 30 makes activeUntil
        // exactly 30 days after activatedAt.
        val now = LocalDateTime.now()
        val until = now.plusDays(durationDays.toLong())
        val rec = SubscriptionRecordDto(
            userId = userId,
            plan = plan,
            activatedAtIso = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(now),
            activeUntilIso = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(until),
            source = source,
            priceAmd = priceAmd,
            note = note,
        )
        synchronized(lock) {
            val list = load().toMutableList()
            // Index 0 keeps the newest record first in the file.
            list.add(0, rec)
            persist(list)
        }
        return rec
    }

    private fun load(): List<SubscriptionRecordDto> {
        // A missing file, a blank file and JSON that fails to parse all yield an empty list, not
        // an error.
        if (!Files.isRegularFile(file)) return mutableListOf()
        val raw = Files.readString(file, StandardCharsets.UTF_8)
        if (raw.isBlank()) return mutableListOf()
        return runCatching {
            gson.fromJson<List<SubscriptionRecordDto>>(raw, listType) ?: mutableListOf()
        }.getOrNull() ?: mutableListOf()
    }

    private fun persist(list: List<SubscriptionRecordDto>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        // For subs.json the temp file is subs.json.tmp, in the same directory, so the move stays
        // on one file system.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, gson.toJson(list), StandardCharsets.UTF_8)
        // With ATOMIC_MOVE, readers see either the old or the new content; a file system without
        // atomic moves makes this throw.
        Files.move(
            tmp,
            file,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private companion object {
        /**
         * The TypeToken keeps the generic element type, so Gson builds SubscriptionRecordDto
         * objects.
         */
        private val listType = object : TypeToken<List<SubscriptionRecordDto>>() {}.type
    }
}
