/*
 * Keeps client collections as one JSON array in a single file, reading the whole file on every
 * call and rewriting it after each change. Every public read and write runs under one lock, so a
 * load, modify and persist sequence through this instance never interleaves with another. Rows are
 * replaced by copies rather than edited in place.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

/** Simple JSON persistence (CRUD of client collections). */
class CollectionStore(
    private val gson: Gson,
    private val file: Path,
) {
    private val lock = Any()

    fun persistenceAbsolutePath(): String = file.toAbsolutePath().normalize().toString()

    fun list(): List<ClientCollectionDto> = synchronized(lock) {
        loadMutable().toList()
    }

    fun get(id: String): ClientCollectionDto? = synchronized(lock) {
        loadMutable().firstOrNull { it.id == id }
    }

    fun create(name: String): ClientCollectionDto? {
        // A blank or whitespace-only name returns null and writes nothing; "  Tour  " is stored as
        // "Tour".
        val clean = name.trim().takeIf { it.isNotEmpty() } ?: return null
        return synchronized(lock) {
            val list = loadMutable()
            val row = ClientCollectionDto(
                UUID.randomUUID().toString(),
                clean,
                emptyList(),
                "",
            )
            list.add(row)
            persist(list)
            row
        }
    }

    fun delete(id: String): Boolean = synchronized(lock) {
        val list = loadMutable()
        val removed = list.removeIf { it.id == id }
        if (removed) persist(list)
        removed
    }

    fun addListing(collectionId: String, listingId: String): ClientCollectionDto? = synchronized(lock) {
        val list = loadMutable()
        val i = list.indexOfFirst { it.id == collectionId }
        if (i < 0) return@synchronized null
        val cur = list[i]
        // An id that is already present leaves the row as it is, so no duplicates build up, though
        // the file is still rewritten.
        val next = if (listingId in cur.listingIds) cur else cur.copyListingIds(cur.listingIds + listingId)
        list[i] = next
        persist(list)
        next
    }

    fun removeListing(collectionId: String, listingId: String): ClientCollectionDto? = synchronized(lock) {
        val list = loadMutable()
        val i = list.indexOfFirst { it.id == collectionId }
        if (i < 0) return@synchronized null
        val cur = list[i]
        // Every matching entry is dropped; an unknown listing id still returns the collection and
        // rewrites the file.
        val next = cur.copyListingIds(cur.listingIds.filterNot { it == listingId })
        list[i] = next
        persist(list)
        next
    }

    private fun loadMutable(): MutableList<ClientCollectionDto> {
        // A missing file reads as no collections, and a JSON null also becomes an empty list.
        if (!Files.isRegularFile(file)) return mutableListOf()
        Files.newBufferedReader(file, StandardCharsets.UTF_8).use { r ->
            return (gson.fromJson<ArrayList<ClientCollectionDto>>(r, listType) ?: ArrayList())
        }
    }

    private fun persist(rows: List<ClientCollectionDto>) {
        // Parent directories are created first so the first write succeeds in a fresh location.
        Files.createDirectories(file.toAbsolutePath().parent ?: Paths.get(".").toAbsolutePath())
        Files.newBufferedWriter(file, StandardCharsets.UTF_8).use { w ->
            gson.toJson(rows, w)
        }
    }

    private companion object {
        /**
         * The captured generic type makes Gson build ClientCollectionDto rows instead of plain
         * maps.
         */
        val listType: Type = object : TypeToken<ArrayList<ClientCollectionDto>>() {}.type
    }
}
