/*
 * Keeps video records for each listing. saveBytes writes the video file first, outside the lock.
 * Then, under one lock, it reloads the JSON list, adds the record and rewrites the metadata
 * through a temporary file and an atomic move. Every metadata read or change reloads the file from
 * disk, so no list is held in memory between calls. delete drops both the record and its file,
 * while bytesOf and pathOf locate files by sanitized listing and stored names.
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
 * Disk-backed store for listing videos.
 *
 * Metadata is kept as a JSON list in [metaFile]; the video files themselves live in a
 * per-listing folder under [videosRoot].
 */
class ListingVideosStore(
    private val gson: Gson,
    private val metaFile: Path,
    private val videosRoot: Path
) {
    /**
     * Serializes each load, modify and persist cycle within this instance, so two concurrent saves
     * cannot each write a list missing the other's record.
     */
    private val lock = Any()
    fun absolutePath(): String = metaFile.toAbsolutePath().normalize().toString()
    fun videosDir(): Path = videosRoot

    fun forListing(listingId: String): List<ListingVideoDto> = synchronized(lock) {
        // Ties on sortOrder fall back to comparing the uploadedAtIso text.
        load().filter { it.listingId == listingId }
            .sortedWith(compareBy<ListingVideoDto> { it.sortOrder }.thenBy { it.uploadedAtIso })
    }

    fun get(id: String): ListingVideoDto? = synchronized(lock) { load().firstOrNull { it.id == id } }

    fun saveBytes(
        listingId: String,
        ownerUserId: String,
        originalName: String,
        mime: String,
        bytes: ByteArray,
        captionRu: String = ""
    ): ListingVideoDto {
        val ext = extOf(originalName, mime).lowercase()
        // The first 16 characters of a UUID string include its hyphens, which safeSegment keeps.
        val storedName = "${UUID.randomUUID().toString().take(16)}.$ext"
        val dir = videosRoot.resolve(safeSegment(listingId))
        Files.createDirectories(dir)
        val target = dir.resolve(storedName)
        // If the metadata write below throws, this file stays on disk with no record pointing to
        // it.
        Files.write(target, bytes)
        return synchronized(lock) {
            val list = load().toMutableList()
            // Numbering continues from the listing's highest order, so existing orders 0 and 2
            // give 3 here, and an empty listing gives -1 + 1 = 0.
            val maxOrder = list.filter { it.listingId == listingId }.maxOfOrNull { it.sortOrder } ?: -1
            val dto = ListingVideoDto(
                listingId = listingId,
                ownerUserId = ownerUserId,
                storedName = storedName,
                originalName = originalName,
                mime = mime,
                sizeBytes = bytes.size.toLong(),
                captionRu = captionRu,
                sortOrder = maxOrder + 1
            )
            // Listing display order comes from the sort in forListing, not from this position, but
            // get returns the first record with a matching id.
            list.add(0, dto)
            persist(list)
            dto
        }
    }

    fun delete(id: String): Boolean = synchronized(lock) {
        val list = load().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return@synchronized false
        val cur = list[idx]
        list.removeAt(idx)
        // A failed file deletion is swallowed, and the record is still removed.
        runCatching { Files.deleteIfExists(videosRoot.resolve(safeSegment(cur.listingId)).resolve(cur.storedName)) }
        persist(list)
        true
    }

    fun bytesOf(listingId: String, storedName: String): ByteArray? {
        // Both segments have characters outside letters, digits, dot, underscore and hyphen turned
        // into underscores, matching how saveBytes named the folder.
        val path = videosRoot.resolve(safeSegment(listingId)).resolve(safeSegment(storedName))
        if (!Files.isRegularFile(path)) return null
        return runCatching { Files.readAllBytes(path) }.getOrNull()
    }

    /** Resolves the on-disk path of a stored video. */
    fun pathOf(listingId: String, storedName: String): Path =
        videosRoot.resolve(safeSegment(listingId)).resolve(safeSegment(storedName))

    /**
     * Decides from the extension alone and ignores the mime saved in the metadata.
     */
    fun mimeFor(storedName: String): String {
        val lc = storedName.lowercase()
        return when {
            lc.endsWith(".mp4") -> "video/mp4"
            lc.endsWith(".webm") -> "video/webm"
            lc.endsWith(".mov") -> "video/quicktime"
            lc.endsWith(".ogg") || lc.endsWith(".ogv") -> "video/ogg"
            else -> "application/octet-stream"
        }
    }

    private fun load(): MutableList<ListingVideoDto> {
        // A missing or blank metadata file reads as no videos.
        if (!Files.isRegularFile(metaFile)) return mutableListOf()
        val text = Files.readString(metaFile, StandardCharsets.UTF_8)
        if (text.isBlank()) return mutableListOf()
        // A JSON null gives an empty list; malformed JSON throws, so no write replaces the file.
        return gson.fromJson<List<ListingVideoDto>>(text, listType).orEmpty().toMutableList()
    }

    private fun persist(list: List<ListingVideoDto>) {
        Files.createDirectories(metaFile.toAbsolutePath().parent)
        // ATOMIC_MOVE makes readers see either the old or the new file. Where the file system
        // cannot move atomically, Files.move throws instead.
        val tmp = metaFile.resolveSibling("${metaFile.fileName}.tmp")
        Files.writeString(tmp, gson.toJson(list), StandardCharsets.UTF_8)
        Files.move(tmp, metaFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun extOf(originalName: String, mime: String): String {
        val dot = originalName.lastIndexOf('.')
        // The dot > 0 test rejects names such as ".mp4", and a trailing dot is rejected too.
        // "clip.MOV" yields "mov", while "a.backup1" (7 characters) falls back to the mime
        // mapping.
        if (dot > 0 && dot < originalName.length - 1) {
            val ext = originalName.substring(dot + 1).lowercase()
            if (ext.length in 2..5 && ext.all { it.isLetterOrDigit() }) return ext
        }
        return when (mime.lowercase()) {
            "video/mp4" -> "mp4"
            "video/webm" -> "webm"
            "video/quicktime" -> "mov"
            "video/ogg" -> "ogv"
            else -> "mp4"
        }
    }

    // "." and ".." would escape the folder, so they are replaced as well.
    private fun safeSegment(s: String): String =
        s.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
            .let { if (it == "." || it == "..") "_" else it }

    companion object {
        /**
         * TypeToken keeps the generic element type so Gson builds ListingVideoDto objects rather
         * than maps.
         */
        private val listType: Type = object : TypeToken<List<ListingVideoDto>>() {}.type
        /** Per-video cap: 80 MB. */
        const val MAX_BYTES: Long = 80L * 1024L * 1024L
        val allowedMimes: Set<String> = setOf(
            "video/mp4", "video/webm", "video/quicktime", "video/ogg"
        )
    }
}
