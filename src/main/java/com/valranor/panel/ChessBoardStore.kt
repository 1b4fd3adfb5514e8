/*
 * Stores one chess board JSON document per listing as a file under dataDir, and falls back to a
 * bundled classpath mock when no saved file exists. Each mutator reads the current board through
 * objectByListingId, edits that JsonObject in place and passes it to save. save stamps listingId
 * and updatedAtIso on the board and writes it atomically. Ids pass through safeId before any file
 * or resource name is built from them. The lock serializes file writes only, while reads and edits
 * happen outside it.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ChessBoardStore(
    private val gson: Gson,
    private val dataDir: Path
) {
    private val lock = Any()

    fun absolutePath(): String = dataDir.toAbsolutePath().normalize().toString()

    /**
     * Returns the saved file text if it can be read, otherwise the mock resource text, otherwise
     * null; a rejected id yields null without touching the disk.
     */
    fun rawByListingId(listingId: String): String? {
        val safe = safeId(listingId) ?: return null
        readCustom(safe)?.let { return it }
        // Falls back to a bundled mock board when no saved one exists
        val resource = "mock-chessboard-$safe.json"
        return javaClass.classLoader.getResourceAsStream(resource)?.use { input ->
            input.readBytes().toString(StandardCharsets.UTF_8)
        }
    }

    fun objectByListingId(listingId: String): JsonObject? {
        val raw = rawByListingId(listingId) ?: return null
        // Null when the text is not valid JSON or its root is not an object, so callers treat a
        // corrupt board the same as a missing one.
        return runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    }

    /**
     * Mutates and returns the same board instance; an id rejected by safeId throws
     * IllegalStateException before anything is written.
     */
    fun save(listingId: String, board: JsonObject): JsonObject {
        val safe = safeId(listingId) ?: error("invalid_listing_id")
        Files.createDirectories(dataDir)
        board.addProperty("listingId", listingId)
        board.addProperty(
            "updatedAtIso",
            DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
        )
        // The lock keeps two saves from using the single .tmp path at once, and ATOMIC_MOVE means
        // readers see either the old file or the new one; the move throws if the file system
        // cannot rename atomically.
        synchronized(lock) {
            // Write to a temp file first, then atomically replace the target
            val file = dataDir.resolve("chessboard-$safe.json")
            val tmp = dataDir.resolve("chessboard-$safe.json.tmp")
            Files.writeString(tmp, gson.toJson(board), StandardCharsets.UTF_8)
            Files.move(
                tmp,
                file,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }
        return board
    }

    fun setCommonPlan(listingId: String, planUrl: String, planName: String) {
        // A missing or unparseable board is replaced by a fresh default, so this always writes a
        // file.
        val existing = objectByListingId(listingId) ?: defaultBoardFor(listingId)
        existing.addProperty("commonPlanUrl", planUrl)
        existing.addProperty("commonPlanName", planName)
        save(listingId, existing)
    }

    fun clearCommonPlan(listingId: String) {
        // Returns when no board exists; a board that came from the mock is still saved here, and
        // that file then shadows the mock from now on.
        val existing = objectByListingId(listingId) ?: return
        existing.remove("commonPlanUrl")
        existing.remove("commonPlanName")
        save(listingId, existing)
    }

    fun setLotPlan(listingId: String, lotId: String, planUrl: String) {
        val existing = objectByListingId(listingId) ?: defaultBoardFor(listingId)
        // The empty floors array added here is discarded unless a lot matches below; on a default
        // board nothing matches, so nothing is saved.
        val floors = if (existing.has("floors") && existing["floors"].isJsonArray) {
            existing.getAsJsonArray("floors")
        } else {
            JsonArray().also { existing.add("floors", it) }
        }
        var found = false
        for (fl in floors) {
            val flObj = fl.asJsonObject
            val lots = if (flObj.has("lots") && flObj["lots"].isJsonArray) flObj.getAsJsonArray("lots") else JsonArray()
            for (lot in lots) {
                val lo = lot.asJsonObject
                // Every lot with this id on any floor is updated, not only the first one found.
                if (lo.optString("lotId") == lotId) {
                    lo.addProperty("planUrl", planUrl)
                    found = true
                }
            }
        }
        if (!found) return
        save(listingId, existing)
    }

    fun clearLotPlan(listingId: String, lotId: String) {
        val existing = objectByListingId(listingId) ?: return
        if (!existing.has("floors") || !existing["floors"].isJsonArray) return
        for (fl in existing.getAsJsonArray("floors")) {
            val flObj = fl.asJsonObject
            if (!flObj.has("lots") || !flObj["lots"].isJsonArray) continue
            for (lot in flObj.getAsJsonArray("lots")) {
                val lo = lot.asJsonObject
                if (lo.optString("lotId") == lotId) {
                    lo.remove("planUrl")
                }
            }
        }
        // Saved even when no lot matched, unlike setLotPlan and updateLot.
        save(listingId, existing)
    }

    fun updateLot(listingId: String, lotId: String, patch: JsonObject) {
        val existing = objectByListingId(listingId) ?: defaultBoardFor(listingId)
        if (!existing.has("floors") || !existing["floors"].isJsonArray) return
        // Saved only when a lot matched, so no empty board shadows the mock or an unreadable file.
        var found = false
        for (fl in existing.getAsJsonArray("floors")) {
            val flObj = fl.asJsonObject
            if (!flObj.has("lots") || !flObj["lots"].isJsonArray) continue
            for (lot in flObj.getAsJsonArray("lots")) {
                val lo = lot.asJsonObject
                if (lo.optString("lotId") == lotId) {
                    // Patch keys overwrite same-named lot fields and other fields stay; for
                    // example, a patch with only status set to SOLD changes just status.
                    patch.entrySet().forEach { (k, v) -> lo.add(k, v) }
                    found = true
                }
            }
        }
        if (found) save(listingId, existing)
    }

    private fun readCustom(safeId: String): String? {
        val path = dataDir.resolve("chessboard-$safeId.json")
        if (!Files.isRegularFile(path)) return null
        // A read failure returns null, so rawByListingId falls back to the mock instead of
        // failing.
        return runCatching { Files.readString(path, StandardCharsets.UTF_8) }.getOrNull()
    }

    /**
     * Builds a board with empty name and section, manual sync mode, a four-status legend and no
     * floors, so lot edits find nothing in it.
     */
    private fun defaultBoardFor(listingId: String): JsonObject {
        val board = JsonObject()
        board.addProperty("listingId", listingId)
        board.addProperty("complexName", "")
        board.addProperty("section", "")
        board.addProperty(
            "updatedAtIso",
            DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
        )
        board.addProperty("syncMode", "manual")
        val legend = JsonArray()
        listOf(
            Triple("FREE", "Свободно", "#2f6d5b"),
            Triple("HOLD", "Холд", "#9a6a18"),
            Triple("BOOKED", "Бронь", "#2d5d8b"),
            Triple("SOLD", "Продано", "#7d6f6a")
        ).forEach { (status, label, color) ->
            legend.add(
                JsonObject().apply {
                    addProperty("status", status)
                    addProperty("labelRu", label)
                    addProperty("color", color)
                }
            )
        }
        board.add("legend", legend)
        board.add("floors", JsonArray())
        return board
    }

    // Accepts only ids made entirely of letters, digits, '-' and '_', so they are safe as file names
    private fun safeId(listingId: String): String? {
        // Example: "a/b" filters to "ab", which differs from the input, so the result is null; an
        // empty id is rejected too, and isLetterOrDigit also lets non-ASCII letters through.
        val safe = listingId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        return safe.takeIf { it.isNotEmpty() && it == listingId }
    }
}
