package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/** Favourite listings — one JSON file; no size cap. */
class FavoritesStore(
    private val gson: Gson,
    private val file: Path,
) {
    /**
     * Serialises every load-and-persist pair, but only within this instance.
     */
    private val lock = Any()

    fun listForUser(userId: String): List<FavoriteEntry> =
        synchronized(lock) {
            load().filter { it.userId == userId }
        }

    fun has(userId: String, listingId: String): Boolean =
        synchronized(lock) {
            load().any { it.userId == userId && it.listingId == listingId }
        }

    /** Removes the entry if present, else adds it on top. Returns whether the listing is now a favourite. */
    fun toggle(userId: String, listingId: String): Boolean =
        synchronized(lock) {
            val list = load().toMutableList()
            val idx = list.indexOfFirst { it.userId == userId && it.listingId == listingId }
            val added =
                if (idx >= 0) {
                    list.removeAt(idx)
                    false
                } else {
                    // Inserting at index 0 makes listForUser return the newest favourite first.
                    list.add(0, FavoriteEntry(userId = userId, listingId = listingId))
                    true
                }
            persist(list)
            added
        }

    /**
     * A missing or blank file reads as empty. An unparseable one throws, so no toggle overwrites
     * it with just one entry.
     */
    private fun load(): List<FavoriteEntry> {
        if (!Files.isRegularFile(file)) return mutableListOf()
        val text = Files.readString(file, StandardCharsets.UTF_8)
        if (text.isBlank()) return mutableListOf()
        return gson.fromJson<List<FavoriteEntry>>(text, listType) ?: mutableListOf()
    }

    private fun persist(list: List<FavoriteEntry>) {
        // writeString fails unless parent folders already exist.
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }

    companion object {
        /**
         * The TypeToken keeps the element type, so Gson builds FavoriteEntry objects, not maps.
         */
        private val listType: Type = object : TypeToken<List<FavoriteEntry>>() {}.type
    }
}
