/*
 * Keeps a JSON file of collection shares, each tying a collection id to a random token, a revoked
 * flag and view counts. Every public call takes one lock, reads the whole file, works on the list
 * and, when something changes, writes the whole list back, so calls on one instance never
 * interleave. Lookups skip revoked shares. issueOrReuse returns the live share of a collection if
 * there is one, else it adds a new one; revoke marks them, and recordView counts views per token
 * and per listing.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom

class AnalyticsStore(
    private val gson: Gson,
    private val file: Path,
) {
    /**
     * Guards each read-modify-write of the file, but a second store on the same path has its own
     * lock.
     */
    private val lock = Any()

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    fun shareFor(collectionId: String): CollectionShareDto? = synchronized(lock) {
        load().firstOrNull { it.collectionId == collectionId && !it.revoked }
    }

    fun byToken(token: String): CollectionShareDto? = synchronized(lock) {
        load().firstOrNull { it.token == token && !it.revoked }
    }

    fun issueOrReuse(collectionId: String): CollectionShareDto {
        synchronized(lock) {
            val items = load().toMutableList()
            val existing = items.firstOrNull { it.collectionId == collectionId && !it.revoked }
            if (existing != null) return existing
            val token = randomToken()
            val next = CollectionShareDto(collectionId = collectionId, token = token)
            // Inserted at index 0, so the newest share comes first in the file.
            items.add(0, next)
            persist(items)
            return next
        }
    }

    fun revoke(collectionId: String): Boolean {
        synchronized(lock) {
            val items = load().toMutableList()
            var changed = false
            // Marks every live share of the collection, not just the first, and the file is
            // rewritten only when at least one changed.
            for (i in items.indices) {
                if (items[i].collectionId == collectionId && !items[i].revoked) {
                    items[i] = items[i].copy(revoked = true)
                    changed = true
                }
            }
            if (changed) persist(items)
            return changed
        }
    }

    fun recordView(token: String, visitorHash: String, listingIds: List<String>): CollectionShareDto? {
        synchronized(lock) {
            val items = load().toMutableList()
            val idx = items.indexOfFirst { it.token == token && !it.revoked }
            if (idx < 0) return null
            val cur = items[idx]
            // cur is the object held in items, so these changes reach the list that persist
            // writes.
            cur.views += 1
            if (visitorHash.isNotBlank() && cur.uniqueVisitorHashes.none { it == visitorHash }) {
                cur.uniqueVisitorHashes.add(visitorHash)
                // Keeps only the 500 most recent distinct hashes: a 501st drops the oldest, and a
                // later visit with that dropped hash counts as unique again.
                if (cur.uniqueVisitorHashes.size > 500) {
                    cur.uniqueVisitorHashes = cur.uniqueVisitorHashes.takeLast(500).toMutableList()
                }
            }
            for (lid in listingIds) {
                cur.perListing[lid] = (cur.perListing[lid] ?: 0L) + 1L
            }
            items[idx] = cur
            persist(items)
            return cur
        }
    }

    /**
     * A missing or blank file reads as an empty list. An unparsable one throws, so no write
     * replaces the shares it holds.
     */
    private fun load(): MutableList<CollectionShareDto> {
        if (!Files.isRegularFile(file)) return mutableListOf()
        val raw = Files.readString(file, StandardCharsets.UTF_8)
        if (raw.isBlank()) return mutableListOf()
        return gson.fromJson<List<CollectionShareDto>>(raw, listType)?.toMutableList() ?: mutableListOf()
    }

    private fun persist(items: MutableList<CollectionShareDto>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(items), StandardCharsets.UTF_8)
    }

    private fun randomToken(): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        val rnd = SecureRandom()
        val sb = StringBuilder(20)
        // 20 picks from 36 symbols give about 103 bits of randomness.
        repeat(20) { sb.append(alphabet[rnd.nextInt(alphabet.length)]) }
        return sb.toString()
    }

    companion object {
        private val listType: Type = object : TypeToken<List<CollectionShareDto>>() {}.type
    }
}
