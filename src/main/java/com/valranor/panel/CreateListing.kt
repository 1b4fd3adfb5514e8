/*
 * Creates a listing for the signed-in caller. It resolves the user through authContext, rejects
 * anonymous callers, parses the body into an object and requires a non-blank title. It then stamps
 * the owner, may fill coordinates and stores the object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Unauthenticated callers get [unauthorized]. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.createListing(
    users: UserStore,
    userListings: UserListingsStore,
    application: Application,
    geocode: GeocodeService,
) {
    val ctx = authContext(call, users)
    val user = ctx.user
    if (user == null) {
        unauthorized(call); return
    }
    val bodyStr = call.receiveText()
    val o = parseBody(bodyStr)
    // The title is checked before anything is added or stored, so a missing or blank title ends
    // the request with nothing saved.
    if (optString(o, "title").isBlank()) {
        badRequest(call, "title_required"); return
    }
    // The owner comes from the authenticated user and is set after parsing, so an ownerUserId sent
    // in the body is replaced.
    o.addProperty("ownerUserId", user.id)
    maybeFillCoords(application, geocode, o)
    val stored = userListings.add(o)
    // The reply is the object returned by add, not the raw request body.
    call.respondText(gsonApi.toJson(stored), ContentType.Application.Json)
}
