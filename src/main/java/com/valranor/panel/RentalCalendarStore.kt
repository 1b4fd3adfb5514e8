/*
 * Keeps every listing's calendar in one JSON file as a list of RentalCalendarDto, read whole on
 * each call and rewritten whole on each change. All reads and writes run under a single lock
 * object, so calls on one store instance never overlap. replace drops ranges whose dates fail to
 * parse or run backwards, sorts the rest by start date and puts the listing first. Writes go to a
 * sibling temp file, which an atomic move then puts in place.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** File-based availability store of rental listings. */
class RentalCalendarStore(
    private val gson: Gson,
    private val file: Path,
) {
    private val lock = Any()

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    /**
     * A listing absent from the file yields an empty calendar with a blank owner, and nothing is
     * written.
     */
    fun get(listingId: String): RentalCalendarDto = synchronized(lock) {
        load().firstOrNull { it.listingId == listingId } ?: RentalCalendarDto(listingId = listingId)
    }

    fun replace(listingId: String, ownerUserId: String, ranges: List<RentalRangeDto>): RentalCalendarDto {
        // Sorting compares ISO strings, which order like the dates because normalize rewrites each
        // end in one yyyy-MM-dd form.
        val normalized = ranges.mapNotNull { r -> normalize(r) }.sortedBy { it.fromIso }
        val dto = RentalCalendarDto(
            listingId = listingId,
            ownerUserId = ownerUserId,
            ranges = normalized,
            updatedAtIso = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
        )
        synchronized(lock) {
            val list = load().toMutableList()
            list.removeAll { it.listingId == listingId }
            // The changed calendar goes to the front, so the file lists calendars by most recent
            // change.
            list.add(0, dto)
            persist(list)
        }
        return dto
    }

    // addRange and removeRange hold the lock from read to replace (it is reentrant), so two
    // changes to one calendar do not overwrite each other.
    fun addRange(listingId: String, ownerUserId: String, range: RentalRangeDto): RentalCalendarDto = synchronized(lock) {
        val cur = get(listingId)
        // An invalid range returns the stored calendar unchanged, with no write.
        val normalized = normalize(range) ?: return@synchronized cur
        // A blank owner keeps the stored one.
        val owner = ownerUserId.ifBlank { cur.ownerUserId }
        replace(listingId, owner, cur.ranges + normalized)
    }

    fun removeRange(listingId: String, rangeId: String): RentalCalendarDto = synchronized(lock) {
        val cur = get(listingId)
        // An unknown rangeId removes nothing but still rewrites the calendar with a fresh
        // updatedAtIso.
        val remaining = cur.ranges.filterNot { it.id == rangeId }
        replace(listingId, cur.ownerUserId, remaining)
    }

    /** Listing stats: number of past ranges, total days, last check-out. */
    fun statsForListing(listingId: String): Triple<Int, Int, String> {
        val cur = get(listingId)
        val today = LocalDate.now()
        var pastCount = 0
        var totalDays = 0
        var lastEndIso = ""
        for (r in cur.ranges) {
            val from = runCatching { LocalDate.parse(r.fromIso) }.getOrNull() ?: continue
            val to = runCatching { LocalDate.parse(r.toIso) }.getOrNull() ?: continue
            // Both ends count, so a range from the 1st to the 3rd gives 2 + 1 = 3 days.
            val daysExclusive = maxOf(ChronoUnit.DAYS.between(from, to).toInt(), 0) + 1
            totalDays += daysExclusive
            // A range ending today or earlier is past; the latest end is picked by comparing ISO
            // strings.
            if (!to.isAfter(today)) {
                pastCount++
                if (lastEndIso.isEmpty() || r.toIso > lastEndIso) lastEndIso = r.toIso
            }
        }
        return Triple(pastCount, totalDays, lastEndIso)
    }

    private fun normalize(r: RentalRangeDto): RentalRangeDto? {
        val from = runCatching { LocalDate.parse(r.fromIso) }.getOrNull() ?: return null
        val to = runCatching { LocalDate.parse(r.toIso) }.getOrNull() ?: return null
        if (to.isBefore(from)) return null
        // A blank status becomes BOOKED; the root locale makes upper-casing independent of the
        // default locale.
        val status = r.status.ifBlank { "BOOKED" }
        return r.copy(
            fromIso = from.toString(),
            toIso = to.toString(),
            status = status.uppercase(Locale.ROOT),
        )
    }

    private fun load(): List<RentalCalendarDto> {
        // A missing or blank file reads as no calendars.
        if (!Files.isRegularFile(file)) return mutableListOf()
        val text = Files.readString(file, StandardCharsets.UTF_8)
        if (text.isBlank()) return mutableListOf()
        // Unparseable JSON throws, so no write replaces the other calendars.
        return gson.fromJson<List<RentalCalendarDto>>(text, listType) ?: mutableListOf()
    }

    private fun persist(list: List<RentalCalendarDto>) {
        Files.createDirectories(file.toAbsolutePath().parent)
        // Keeping the temp file beside the target keeps the move within one directory, which
        // ATOMIC_MOVE relies on.
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(tmp, gson.toJson(list), StandardCharsets.UTF_8)
        Files.move(
            tmp,
            file,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    companion object {
        private val listType: Type = object : TypeToken<List<RentalCalendarDto>>() {}.type
    }
}
