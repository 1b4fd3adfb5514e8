/*
 * Stores listing photo files on disk and keeps their metadata as one JSON list in a single file.
 * Each read or change loads the whole list from disk under one lock, edits it in memory and writes
 * it back through a temp file and an atomic move, so nothing is cached between calls. saveBytes
 * writes the image before it takes the lock, then records it. delete drops both the record and the
 * file and may hand the cover flag to another photo.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Хранилище фото объявлений: метаданные в JSON-файле [metaFile],
 * сами файлы — в `<photosRoot>/<listingId>/<storedName>`.
 */
class ListingPhotosStore(
    private val gson: Gson,
    private val metaFile: Path,
    private val photosRoot: Path,
) {

    /**
     * Serializes each load-modify-persist sequence within this instance only; other instances or
     * processes using the same metaFile are not covered.
     */
    private val lock = Any()

    fun absolutePath(): String = metaFile.toAbsolutePath().normalize().toString()
    fun photosDir(): Path = photosRoot

    // ---------------------------------------------------------------
    //  Read
    // ---------------------------------------------------------------

    fun all(): List<ListingPhotoDto> = synchronized(lock) { load() }

    /**
     * Descending on a boolean puts the cover first, then ascending sortOrder, with the upload
     * timestamp string as the final tiebreak.
     */
    fun forListing(listingId: String): List<ListingPhotoDto> = synchronized(lock) {
        load().filter { it.listingId == listingId }
            .sortedWith(compareByDescending<ListingPhotoDto> { it.isCover }
                .thenBy { it.sortOrder }
                .thenBy { it.uploadedAtIso })
    }

    fun get(id: String): ListingPhotoDto? = synchronized(lock) { load().firstOrNull { it.id == id } }

    // ---------------------------------------------------------------
    //  Write
    // ---------------------------------------------------------------

    fun saveBytes(
        listingId: String,
        ownerUserId: String,
        originalName: String,
        mime: String,
        bytes: ByteArray,
    ): ListingPhotoDto {
        // Example: "IMG.JPEG" gives "jpeg"; "photo" with mime image/png gives "png".
        val ext = extOf(originalName, mime).lowercase()
        // Sixteen characters of a UUID string are hex digits plus two hyphens, all characters that
        // safeSegment keeps.
        val baseName = UUID.randomUUID().toString().take(16)
        val stored = "$baseName.$ext"
        val dir = photosRoot.resolve(safeSegment(listingId))
        Files.createDirectories(dir)
        // The file is written outside the lock, so concurrent uploads wait for each other only on
        // the metadata step.
        Files.write(dir.resolve(stored), bytes)

        return synchronized(lock) {
            val list = load().toMutableList()
            // True only when the listing has no records yet, so only its first upload becomes the
            // cover.
            val isFirst = list.none { it.listingId == listingId }
            // With no photos the fallback -1 gives the new one order 0; with existing orders 0, 1
            // and 4 it gets 5.
            val maxOrder = list.filter { it.listingId == listingId }.maxOfOrNull { it.sortOrder } ?: -1
            val dto = ListingPhotoDto(
                listingId = listingId,
                ownerUserId = ownerUserId,
                storedName = stored,
                originalName = originalName,
                mime = mime,
                sizeBytes = bytes.size.toLong(),
                isCover = isFirst,
                sortOrder = maxOrder + 1,
            )
            // New records go to the front, which decides which photo delete promotes, because
            // promotion follows list position and not sortOrder.
            list.add(0, dto)
            persist(list)
            dto
        }
    }

    fun delete(id: String): Boolean = synchronized(lock) {
        val list = load().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return@synchronized false
        val target = list[idx]
        list.removeAt(idx)
        // Removing the cover hands the flag to the first remaining record of that listing in
        // storage order, if there is one.
        if (target.isCover) {
            val next = list.firstOrNull { it.listingId == target.listingId }
            if (next != null) {
                val i = list.indexOf(next)
                list[i] = next.copy(isCover = true)
            }
        }
        // A failed file deletion is ignored; the record is removed anyway.
        runCatching {
            Files.deleteIfExists(photosRoot.resolve(safeSegment(target.listingId)).resolve(target.storedName))
        }
        persist(list)
        true
    }

    /**
     * Returns null for an unknown id; clears the flag on every other photo of the same listing and
     * leaves other listings untouched.
     */
    fun setCover(id: String): ListingPhotoDto? = synchronized(lock) {
        val list = load().toMutableList()
        val target = list.firstOrNull { it.id == id } ?: return@synchronized null
        for (i in list.indices) {
            val p = list[i]
            when {
                p.id == id                   -> list[i] = p.copy(isCover = true)
                p.listingId == target.listingId -> list[i] = p.copy(isCover = false)
            }
        }
        persist(list)
        list.first { it.id == id }
    }

    fun reorder(listingId: String, idsInOrder: List<String>): List<ListingPhotoDto> = synchronized(lock) {
        // If an id repeats, associate keeps its last index; for example ["b","a"] maps b to 0 and
        // a to 1. Ids left out keep their old sortOrder.
        val map = idsInOrder.withIndex().associate { (i, id) -> id to i }
        val list = load().toMutableList()
        for (i in list.indices) {
            val p = list[i]
            if (p.listingId == listingId && p.id in map) {
                list[i] = p.copy(sortOrder = map.getValue(p.id))
            }
        }
        persist(list)
        // Returned in storage order, not sorted; forListing gives display order.
        list.filter { it.listingId == listingId }
    }

    // ---------------------------------------------------------------
    //  Files
    // ---------------------------------------------------------------

    fun bytesOf(listingId: String, storedName: String): ByteArray? {
        // Both segments are sanitized before they are resolved under photosRoot.
        val path = photosRoot.resolve(safeSegment(listingId)).resolve(safeSegment(storedName))
        // A missing path, a non-regular file or a read error all give null.
        return if (Files.isRegularFile(path)) runCatching { Files.readAllBytes(path) }.getOrNull() else null
    }

    /**
     * Decided by extension alone; ".jpg" and anything unrecognized map to image/jpeg.
     */
    fun mimeFor(storedName: String): String {
        val l = storedName.lowercase()
        return when {
            l.endsWith(".png")  -> "image/png"
            l.endsWith(".webp") -> "image/webp"
            l.endsWith(".gif")  -> "image/gif"
            l.endsWith(".heic") -> "image/heic"
            else -> "image/jpeg"
        }
    }

    // ---------------------------------------------------------------

    private fun load(): MutableList<ListingPhotoDto> {
        // A missing or blank metadata file counts as an empty list.
        if (!Files.isRegularFile(metaFile)) return mutableListOf()
        val text = Files.readString(metaFile, StandardCharsets.UTF_8)
        if (text.isBlank()) return mutableListOf()
        // Unparseable JSON throws, so no write replaces the file with only the new state.
        return gson.fromJson<MutableList<ListingPhotoDto>>(text, listType) ?: mutableListOf()
    }

    private fun persist(list: List<ListingPhotoDto>) {
        Files.createDirectories(metaFile.toAbsolutePath().parent)
        // The temp file sits beside the target so the move stays in one directory, which
        // ATOMIC_MOVE relies on.
        val tmp = metaFile.resolveSibling(metaFile.fileName.toString() + ".tmp")
        Files.writeString(tmp, gson.toJson(list), StandardCharsets.UTF_8)
        Files.move(tmp, metaFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun extOf(originalName: String, mime: String): String {
        val dot = originalName.lastIndexOf('.')
        // Rejects a dot at index 0, as in ".png", and a trailing dot.
        if (dot in 1 until originalName.length - 1) {
            val e = originalName.substring(dot + 1).lowercase()
            // The extension must be 2 to 5 letters or digits; "a.x" fails and falls back to the
            // mime type.
            if (e.length in 2..5 && e.all { it.isLetterOrDigit() }) return e
        }
        return when (mime.lowercase()) {
            "image/png"  -> "png"
            "image/webp" -> "webp"
            "image/gif"  -> "gif"
            "image/heic" -> "heic"
            else         -> "jpg"
        }
    }

    // "." и ".." тоже заменяются, чтобы сегмент не выводил за пределы каталога
    private fun safeSegment(s: String): String =
        s.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
            .let { if (it == "." || it == "..") "_" else it }

    companion object {
        /**
         * TypeToken keeps the generic element type so Gson builds ListingPhotoDto objects rather
         * than maps.
         */
        private val listType: Type = object : TypeToken<MutableList<ListingPhotoDto>>() {}.type
    }
}
