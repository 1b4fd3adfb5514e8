/*
 * Keeps promoted-listing placements in one JSON file and answers which listings are in the top
 * right now. Every public call loads the whole file inside one lock, and writers change the list
 * and then save it back. boost takes the top-window and cooldown lengths from PlanCatalog tiers
 * and turns the listing down while its cooldown runs. Times are stored as ISO local date-time
 * strings and compared with the local clock.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class TopPlacementStore(
    private val gson: Gson,
    private val file: Path
) {
    /**
     * Keeps each load-modify-persist sequence in this instance from interleaving with another; the
     * lock is local to the JVM.
     */
    private val lock = Any()

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    fun all(): List<TopPlacementDto> =
        synchronized(lock) {
            load().toList()
        }

    fun get(listingId: String): TopPlacementDto? =
        synchronized(lock) {
            load().find { it.listingId == listingId }
        }

    fun listForUser(userId: String): List<TopPlacementDto> =
        synchronized(lock) {
            load().filter { it.ownerUserId == userId }
        }

    /**
     * A placement is active only while inTopUntilIso is later than now; a date that cannot be
     * parsed counts as inactive instead of throwing.
     */
    fun activeTopListingIds(): Set<String> {
        val now = LocalDateTime.now()
        return synchronized(lock) {
            load()
                .filter { placement ->
                    runCatching { LocalDateTime.parse(placement.inTopUntilIso).isAfter(now) }
                        .getOrDefault(false)
                }
                .map { it.listingId }
                .toSet()
        }
    }

    /**
     * Uses the same active filter; if a listing id appears twice, associateBy keeps the later
     * record.
     */
    fun activeTopMap(): Map<String, TopPlacementDto> {
        val now = LocalDateTime.now()
        return synchronized(lock) {
            load()
                .filter { placement ->
                    runCatching { LocalDateTime.parse(placement.inTopUntilIso).isAfter(now) }
                        .getOrDefault(false)
                }
                .associateBy { it.listingId }
        }
    }

    fun boost(listingId: String, ownerUserId: String, plan: String): TopBoostResult {
        // A missing tier and a plan that canBoost rejects both return the same reason.
        val tier = PlanCatalog.tiers[plan] ?: return TopBoostResult(false, "plan_does_not_allow_boost", null)
        if (!PlanCatalog.canBoost(plan)) {
            return TopBoostResult(false, "plan_does_not_allow_boost", null)
        }
        synchronized(lock) {
            val list = load().toMutableList()
            val now = LocalDateTime.now()
            val existing = list.find { it.listingId == listingId }
            if (existing != null) {
                // If the cooldown date cannot be parsed, it is treated as over, so the old record
                // is replaced.
                val cooldownUntil = runCatching { LocalDateTime.parse(existing.cooldownUntilIso) }.getOrNull()
                if (cooldownUntil != null && cooldownUntil.isAfter(now)) {
                    val inTopUntil = runCatching { LocalDateTime.parse(existing.inTopUntilIso) }.getOrNull()
                    val inTopNow = inTopUntil != null && inTopUntil.isAfter(now)
                    // Within the cooldown, the reason tells a still-promoted listing apart from
                    // one whose top window has ended.
                    if (inTopNow) {
                        return TopBoostResult(false, "already_in_top", existing)
                    }
                    return TopBoostResult(false, "cooldown_active", existing)
                }
                list.remove(existing)
            }
            val fmt = DateTimeFormatter.ISO_LOCAL_DATE_TIME
            val inTopUntil = now.plusHours(tier.topHours)
            // The cooldown is counted from the end of the top window: with topHours 24 and
            // cooldownHours 48, a boost at 10:00 stays on top until 10:00 the next day and can be
            // boosted again at 10:00 three days later.
            val cooldownUntil = inTopUntil.plusHours(tier.cooldownHours)
            val placement = TopPlacementDto(
                listingId = listingId,
                ownerUserId = ownerUserId,
                plan = plan,
                activatedAtIso = fmt.format(now),
                inTopUntilIso = fmt.format(inTopUntil),
                cooldownUntilIso = fmt.format(cooldownUntil)
            )
            list.add(0, placement)
            persist(list)
            return TopBoostResult(true, "ok", placement)
        }
    }

    fun remove(listingId: String): Boolean =
        synchronized(lock) {
            val list = load().toMutableList()
            // Drops every record with this id, and rewrites the file only if something was
            // removed.
            val removed = list.removeIf { it.listingId == listingId }
            if (removed) persist(list)
            removed
        }

    private fun load(): List<TopPlacementDto> {
        // A missing file, blank text or JSON that cannot be parsed all give an empty list.
        if (!Files.isRegularFile(file)) return emptyList()
        val text = Files.readString(file, StandardCharsets.UTF_8)
        if (text.isBlank()) return emptyList()
        return runCatching { gson.fromJson<List<TopPlacementDto>>(text, listType) ?: emptyList() }
            .getOrElse { emptyList() }
    }

    private fun persist(list: List<TopPlacementDto>) {
        // The absolute path is taken so that a bare file name still has a parent directory.
        Files.createDirectories(file.toAbsolutePath().parent)
        // The temp file sits next to the target, so the atomic move replaces it in a single step
        // and a reader never sees a partial write.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, gson.toJson(list), StandardCharsets.UTF_8)
        Files.move(
            tmp,
            file,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
    }

    private companion object {
        /**
         * The TypeToken keeps the generic element type, so Gson builds TopPlacementDto items.
         */
        private val listType: Type = object : TypeToken<List<TopPlacementDto>>() {}.type
    }
}
