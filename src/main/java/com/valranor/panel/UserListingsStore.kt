package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** Объявления владельцев, хранящиеся JSON-массивом в файле. */
class UserListingsStore(
    private val gson: Gson,
    private val file: Path
) {
    private val lock = Any()

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    /**
     * Monitors are reentrant, so add and delete can call this while already holding the lock.
     */
    fun readAll(): List<JsonObject> = synchronized(lock) {
        if (!Files.isRegularFile(file)) return emptyList()
        val text = Files.readString(file, StandardCharsets.UTF_8)
        if (text.isBlank()) return emptyList()
        // Missing or blank files read as empty, and non-object elements are skipped; an
        // unparsable file throws, so add and delete never write over it.
        return JsonParser.parseString(text).asJsonArray
            .mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
    }

    fun add(payload: JsonObject): JsonObject = synchronized(lock) {
        val all = readAll().toMutableList()
        // Absent or blank ids get an owner- prefix, which delete requires.
        val id = payload.getAsJsonPrimitive("id")?.asString?.trim().takeIf { !it.isNullOrBlank() }
            ?: ("owner-${UUID.randomUUID()}")
        // Writes the id into the caller's object, which is also returned.
        payload.addProperty("id", id)
        // Удаляем старый с тем же id на случай повторной вставки
        all.removeAll { it.getAsJsonPrimitive("id")?.asString == id }
        // Newest first, replacing any entry with the same id.
        all.add(0, payload)
        persist(all)
        payload
    }

    fun delete(id: String): Boolean {
        // Ids lacking the owner- prefix are refused without taking the lock.
        if (!id.startsWith("owner-")) return false
        return synchronized(lock) {
            val all = readAll().toMutableList()
            val removed = all.removeIf { it.getAsJsonPrimitive("id")?.asString == id }
            if (removed) persist(all)
            removed
        }
    }

    private fun persist(rows: List<JsonObject>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        val arr = JsonArray().apply { rows.forEach { add(it) } }
        Files.writeString(file, gson.toJson(arr), StandardCharsets.UTF_8)
    }
}
