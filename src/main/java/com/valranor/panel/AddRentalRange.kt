/*
 * Adds a date range to a listing's rental calendar over HTTP. The handler first checks in order
 * that the caller is signed in, has an id path parameter, names a known listing, and owns it or
 * holds an elevated role. Only then does it read fromIso, toIso, status and note from the request
 * body, pass them to addRange, and return that call's result serialized with gsonApi.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.addRentalRange(
    users: UserStore,
    rentalCalendar: RentalCalendarStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = authContext(call, users)
    val auth = ctx.user ?: return unauthorized(call)
    val id = call.parameters["id"] ?: return badRequest(call)
    val listing = catalogById(listings, userListings)[id] ?: return notFound(call)
    val owner = listing.optString("ownerUserId").takeIf { it.isNotBlank() }
    // A listing with no ownerUserId passes this check for any signed-in user. Otherwise, a caller
    // who is not the owner needs the role AGENCY_LEAD or MODERATOR. For example, owner "u1" and
    // caller "u2" with role "AGENT" get not_owner.
    if (owner != null && owner != auth.id &&
        auth.role !in setOf("AGENCY_LEAD", "MODERATOR")
    ) return forbidden(call, "not_owner")
    val body = parseBody(call.receiveText())
    val from = body.optString("fromIso").takeIf { it.isNotBlank() }
        ?: return badRequest(call, "fromIso_required")
    val to = body.optString("toIso").takeIf { it.isNotBlank() }
        ?: return badRequest(call, "toIso_required")
    // A missing or blank status falls back to BOOKED. Note is taken as is, even when empty.
    val status = body.optString("status").takeIf { it.isNotBlank() } ?: "BOOKED"
    val note = body.optString("note")
    val updated = rentalCalendar.addRange(
        listingId = id,
        ownerUserId = auth.id,
        range = RentalRangeDto(
            fromIso = from, toIso = to, status = status, note = note,
        ),
    )
    call.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
}
