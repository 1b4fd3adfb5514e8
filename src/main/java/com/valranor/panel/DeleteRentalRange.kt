/*
 * Removes one range from a listing's rental calendar. It applies the same sign-in, listing lookup
 * and ownership checks as adding a range. It then calls removeRange with the listing id and
 * rangeId and replies with the serialized result.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.deleteRentalRange(
    users: UserStore,
    rentalCalendar: RentalCalendarStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = authContext(call, users)
    val auth = ctx.user ?: return unauthorized(call)
    val id = call.parameters["id"] ?: return badRequest(call)
    // Both path parameters are required. A missing one returns a bad request before any listing
    // lookup.
    val rangeId = call.parameters["rangeId"] ?: return badRequest(call)
    val listing = catalogById(listings, userListings)[id] ?: return notFound(call)
    val owner = listing.optString("ownerUserId").takeIf { it.isNotBlank() }
    if (owner != null && owner != auth.id &&
        auth.role !in setOf("AGENCY_LEAD", "MODERATOR")
    ) return forbidden(call, "not_owner")
    // This is reached only after the ownership check passes, so a refused caller never touches the
    // calendar store.
    val updated = rentalCalendar.removeRange(id, rangeId)
    call.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
}
