/*
 * Keeps demo payment records as one JSON array in a file, newest first. The public read methods
 * and add each run under one lock, so calls in this process never see a half-written list. add
 * loads the array, puts the record in front and rewrites the whole file. demoPaymentFromJson
 * builds a record for the given owner from a request body and returns null without listingId or
 * amountAmd.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class DemoPaymentsStore(private val gson: Gson, private val file: Path) {
    private val lock = Any()

    companion object {
        private val listType: Type = object : TypeToken<List<DemoPaymentDto>>() {}.type
    }

    fun absolutePath(): String = file.toAbsolutePath().normalize().toString()

    fun readAllRaw(): String {
        synchronized(lock) {
            // A missing or blank file comes back as "[]"; any other content is returned unparsed.
            if (!Files.isRegularFile(file)) return "[]"
            val s = Files.readString(file, StandardCharsets.UTF_8)
            return if (s.isBlank()) "[]" else s
        }
    }

    fun listForUser(userId: String): List<DemoPaymentDto> {
        synchronized(lock) {
            // A blank userId, such as "  ", also matches records whose owner is blank, like those
            // built with the default ownerUserId.
            return load().filter { it.ownerUserId == userId || (userId.isBlank() && it.ownerUserId.isBlank()) }
        }
    }

    fun add(dto: DemoPaymentDto): DemoPaymentDto {
        synchronized(lock) {
            val all = load().toMutableList()
            // Index 0 keeps the file newest first, so listForUser returns newest first too.
            all.add(0, dto)
            persist(all)
        }
        return dto
    }

    private fun load(): List<DemoPaymentDto> {
        if (!Files.isRegularFile(file)) return emptyList()
        val t = Files.readString(file, StandardCharsets.UTF_8)
        if (t.isBlank()) return emptyList()
        // Null content loads as an empty list; unparseable content throws, so no add overwrites it.
        return gson.fromJson<List<DemoPaymentDto>>(t, listType) ?: emptyList()
    }

    private fun persist(list: List<DemoPaymentDto>) {
        // Creates the parent folder before the first write; each write replaces the whole file.
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(file, gson.toJson(list), StandardCharsets.UTF_8)
    }
}

fun demoPaymentFromJson(body: JsonObject, ownerUserId: String = ""): DemoPaymentDto? {
    val listingId = body.getAsJsonPrimitive("listingId")?.asString ?: return null
    val listingTitle = body.getAsJsonPrimitive("listingTitle")?.asString ?: ""
    val purpose = body.getAsJsonPrimitive("purpose")?.asString ?: "VIEWING_SLOT"
    val amt = body.getAsJsonPrimitive("amountAmd")?.asLong ?: return null
    val note = body.getAsJsonPrimitive("note")?.asString ?: ""
    // A dealId that is explicitly JSON null becomes null rather than being read as a primitive.
    val dealId = if (body.has("dealId") && !body.get("dealId").isJsonNull) body.getAsJsonPrimitive("dealId")?.asString else null
    return DemoPaymentDto(
        ownerUserId = ownerUserId,
        listingId = listingId,
        listingTitle = listingTitle,
        dealId = dealId,
        purpose = purpose,
        amountAmd = amt,
        note = note,
    )
}
