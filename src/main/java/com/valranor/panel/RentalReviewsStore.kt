/*
 * Keeps every listing's reviews as one JSON array in a single file, reading it whole on each call
 * and rewriting it whole on each change. Writes go to a sibling .tmp file that is then moved over
 * the target atomically.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class RentalReviewsStore(private val gson: Gson, private val file: Path) {
    /**
     * Serializes load-modify-persist within this instance only; two stores on the same file are
     * not locked against each other.
     */
    private val lock = Any()

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    fun forListing(listingId: String): List<RentalReviewDto> = synchronized(lock) {
        // Sorts on the createdAtIso text, which puts the newest first when values share the ISO
        // date-time layout.
        load().filter { it.listingId == listingId }.sortedByDescending { it.createdAtIso }
    }

    fun add(review: RentalReviewDto): RentalReviewDto = synchronized(lock) {
        // Out-of-range ratings are clamped, so 7 becomes 5 and 0 becomes 1; the caller gets the
        // clamped copy.
        val cleaned = review.copy(rating = review.rating.coerceIn(1, 5))
        val list = load().toMutableList()
        list.add(0, cleaned)
        persist(list)
        cleaned
    }

    fun delete(id: String, authorUserId: String): Boolean = synchronized(lock) {
        val list = load().toMutableList()
        // Both id and author must match; otherwise this returns false and the file is not
        // rewritten.
        val removed = list.removeIf { it.id == id && it.authorUserId == authorUserId }
        if (removed) persist(list)
        removed
    }

    /** No ratings => 0.0. */
    fun avgRating(listingId: String): Double {
        // forListing takes the lock itself; for example, ratings 4 and 5 average to 4.5.
        val items = forListing(listingId)
        if (items.isEmpty()) return 0.0
        return items.map { it.rating }.average()
    }

    private fun load(): List<RentalReviewDto> {
        // A missing or blank file reads as no reviews.
        if (!Files.isRegularFile(file)) return ArrayList()
        val json = Files.readString(file, StandardCharsets.UTF_8)
        if (json.isBlank()) return ArrayList()
        // Unparseable JSON throws, so no add or delete erases the stored reviews.
        return gson.fromJson<List<RentalReviewDto>>(json, listType) ?: ArrayList()
    }

    private fun persist(list: List<RentalReviewDto>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        // The temp file sits in the same directory so the atomic move can replace the target.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, gson.toJson(list), StandardCharsets.UTF_8)
        Files.move(
            tmp,
            file,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private companion object {
        /**
         * Keeps the generic element type so that Gson builds RentalReviewDto items.
         */
        val listType: Type = object : TypeToken<List<RentalReviewDto>>() {}.type
    }
}
