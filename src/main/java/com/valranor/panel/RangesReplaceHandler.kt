/*
 * Replaces the rental ranges of one listing with those in a JSON request body. The caller must be
 * signed in, the listing must be in the catalog built from the dataset and user listings, and edit
 * rights are checked before the body is read. Each usable entry becomes a RentalRangeDto, and the
 * store's result is sent back as JSON.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.util.UUID

suspend fun PipelineContext<Unit, ApplicationCall>.replaceRanges(
    users: UserStore,
    rentalCalendar: RentalCalendarStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = call.authContext(users)
    val u = ctx.user ?: return call.unauthorized()
    val id = call.parameters["id"] ?: return call.badRequest()
    val listing = catalogById(listings, userListings)[id] ?: return call.notFound()
    val owner = listing.optString("ownerUserId")
    // A blank ownerUserId lets any signed-in user edit; otherwise only the owner or an AGENCY_LEAD
    // or MODERATOR may.
    if (owner.isNotBlank() && owner != u.id && u.role !in setOf("AGENCY_LEAD", "MODERATOR")) {
        return call.forbidden("not_owner")
    }
    val req = parseBody(call.receiveText())
    // A missing or non-array ranges field gives an empty list, which is still handed to replace.
    val arr = if (req.has("ranges") && req.get("ranges").isJsonArray) req.getAsJsonArray("ranges") else JsonArray()
    val ranges =
        arr.mapNotNull { el ->
            // Entries that are not JSON objects are skipped.
            val o = runCatching { el.asJsonObject }.getOrNull() ?: return@mapNotNull null
            // Entries lacking fromIso or toIso are dropped.
            val from = o.optString("fromIso").ifBlank { return@mapNotNull null }
            val to = o.optString("toIso").ifBlank { return@mapNotNull null }
            val rangeId =
                o.optString("id").ifBlank { UUID.randomUUID().toString().take(10) }
            val status = o.optString("status").ifBlank { "BOOKED" }
            val note = o.optString("note")
            RentalRangeDto(id = rangeId, fromIso = from, toIso = to, status = status, note = note)
        }
    val updated = rentalCalendar.replace(id, u.id, ranges)
    call.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
}
