/*
 * Keeps documents attached to listings: the bytes of each upload go to a per-listing directory
 * under docsRoot under a random name, and their metadata entries live in one JSON list in
 * metaFile. Each metadata operation reloads the whole list from disk under lock, changes it and
 * writes it back through persist. persist writes a temporary sibling file and then moves it over
 * metaFile. saveBytes writes the file before it takes the lock and records the entry. safeSegment
 * cleans every listing id used to build a path.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID

/**
 * Хранилище документов объекта. Метаданные — JSON-файл metaFile,
 * сами файлы — в каталоге объекта: docsRoot/{listingId}/.
 */
class ListingDocumentsStore(
    private val gson: Gson,
    private val metaFile: Path,
    private val docsRoot: Path
) {

    /**
     * Serializes load/persist sequences inside this instance only, so two uploads to one listing
     * cannot both read the same list and overwrite each other's entry.
     */
    private val lock = Any()

    fun absolutePath(): String = metaFile.toAbsolutePath().normalize().toString()
    fun docsDir(): Path = docsRoot

    /**
     * uploadedAtIso breaks ties when two entries share a sortOrder.
     */
    fun forListing(listingId: String): List<ListingDocumentDto> = synchronized(lock) {
        load().filter { it.listingId == listingId }.sortedWith(
            compareBy({ it.sortOrder }, { it.uploadedAtIso })
        )
    }

    fun get(id: String): ListingDocumentDto? = synchronized(lock) { load().firstOrNull { it.id == id } }

    fun saveBytes(
        listingId: String,
        ownerUserId: String,
        originalName: String,
        mime: String,
        bytes: ByteArray,
        titleRu: String = "",
        kind: String = "GENERAL"
    ): ListingDocumentDto {
        val ext = extOf(originalName, mime)
        // take(16) keeps the first 16 characters of the UUID string, hyphens included, e.g.
        // "3f2a9c1b-7d4e-4a" plus ".pdf".
        val storedName = "${UUID.randomUUID().toString().take(16)}.${ext.lowercase(Locale.ROOT)}"
        Files.createDirectories(docsRoot.resolve(safeSegment(listingId)))
        val file = docsRoot.resolve(safeSegment(listingId)).resolve(storedName)
        // The file is written outside the lock, so if persist later throws, the file stays on disk
        // with no entry.
        Files.write(file, bytes)

        return synchronized(lock) {
            val list = load().toMutableList()
            val sameListing = list.filter { it.listingId == listingId }
            // nextOrder is one above the listing's highest order: existing orders 0, 1 and 4 give
            // 5, and an empty listing gives -1 + 1 = 0.
            val nextOrder = (sameListing.maxOfOrNull { it.sortOrder } ?: -1) + 1
            // A blank titleRu falls back to the name without its last extension, so "plan.v2.pdf"
            // becomes "plan.v2" and a name with no dot is kept whole.
            val entry = ListingDocumentDto(
                listingId = listingId,
                ownerUserId = ownerUserId,
                storedName = storedName,
                originalName = originalName,
                mime = mime,
                sizeBytes = bytes.size.toLong(),
                titleRu = titleRu.ifBlank { originalName.substringBeforeLast('.', originalName) },
                kind = kind.ifBlank { "GENERAL" },
                sortOrder = nextOrder
            )
            // The new entry goes to the front of the stored list, but forListing re-sorts, so this
            // position only affects the raw JSON order.
            list.add(0, entry)
            persist(list)
            entry
        }
    }

    fun delete(id: String): Boolean = synchronized(lock) {
        val list = load().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // An unknown id returns false without rewriting metaFile.
        if (idx < 0) return@synchronized false
        val removed = list.removeAt(idx)
        // A failure to delete the file is swallowed, so the entry is still removed from metadata.
        runCatching {
            Files.deleteIfExists(docsRoot.resolve(safeSegment(removed.listingId)).resolve(removed.storedName))
        }
        persist(list)
        true
    }

    /** Читает содержимое файла; null, если файла нет или чтение не удалось. */
    fun bytesOf(listingId: String, storedName: String): ByteArray? {
        // storedName is cleaned too, so a name with path characters cannot leave the listing
        // directory.
        val f = docsRoot.resolve(safeSegment(listingId)).resolve(safeSegment(storedName))
        if (!Files.isRegularFile(f)) return null
        return runCatching { Files.readAllBytes(f) }.getOrNull()
    }

    /**
     * The MIME type is chosen by the suffix alone, case-insensitively; an unknown suffix gives
     * "application/octet-stream".
     */
    fun mimeFor(storedName: String): String {
        val l = storedName.lowercase(Locale.ROOT)
        return when {
            l.endsWith(".pdf") -> "application/pdf"
            l.endsWith(".doc") -> "application/msword"
            l.endsWith(".docx") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            l.endsWith(".xls") -> "application/vnd.ms-excel"
            l.endsWith(".xlsx") -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            l.endsWith(".png") -> "image/png"
            l.endsWith(".webp") -> "image/webp"
            l.endsWith(".jpg") || l.endsWith(".jpeg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }

    private fun load(): List<ListingDocumentDto> {
        // A missing or blank file counts as an empty list.
        if (!Files.isRegularFile(metaFile)) return mutableListOf()
        val text = Files.readString(metaFile, StandardCharsets.UTF_8)
        if (text.isBlank()) return mutableListOf()
        // Unparsable JSON throws, so no persist rewrites metaFile without its entries.
        return gson.fromJson<List<ListingDocumentDto>>(text, listType) ?: mutableListOf()
    }

    private fun persist(list: List<ListingDocumentDto>) {
        // toAbsolutePath comes first because a bare relative file name has a null parent.
        Files.createDirectories(metaFile.toAbsolutePath().parent)
        val tmp = metaFile.resolveSibling(metaFile.fileName.toString() + ".tmp")
        Files.writeString(tmp, gson.toJson(list), StandardCharsets.UTF_8)
        // ATOMIC_MOVE means a reader sees either the old JSON or the new JSON, never a
        // half-written file.
        Files.move(tmp, metaFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun extOf(originalName: String, mime: String): String {
        val dot = originalName.lastIndexOf('.')
        // The name's extension is used only if the dot is neither first nor last and 2–5 letters
        // or digits follow it: "report.PDF" gives "pdf", while ".env" and "x.jpegxl" fall back to
        // the MIME type.
        if (dot > 0 && dot < originalName.length - 1) {
            val e = originalName.substring(dot + 1).lowercase(Locale.ROOT)
            if (e.length in 2..5 && e.all { it.isLetterOrDigit() }) return e
        }
        // Spreadsheet MIME types are not mapped here, so an .xls or .xlsx upload whose name lacks
        // a usable extension is stored as "bin".
        return when (mime.lowercase(Locale.ROOT)) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "application/pdf" -> "pdf"
            "application/msword" -> "doc"
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
            else -> "bin"
        }
    }

    // "." и ".." допустимы по символам, но уводят из каталога — заменяем.
    private fun safeSegment(s: String): String =
        s.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
            .let { if (it == "." || it == "..") "_" else it }

    companion object {
        /**
         * The TypeToken keeps the generic element type, so Gson builds ListingDocumentDto objects
         * instead of maps.
         */
        private val listType: Type = object : TypeToken<MutableList<ListingDocumentDto>>() {}.type
        /**
         * This set is not consulted by any method in this class.
         */
        val allowedMimes = setOf(
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "image/jpeg", "image/png", "image/webp"
        )
        /** Лимит на файл — 16 МБ. */
        const val MAX_BYTES = 16L * 1024 * 1024
    }
}
