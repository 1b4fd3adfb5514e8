/*
 * Handles an authenticated request to patch one lot of a listing. It checks the caller, finds the
 * listing in the combined catalog and enforces ownership, then applies the request body through
 * the chess store and returns the listing's refreshed object as JSON.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.patchLot(
    users: UserStore,
    chess: ChessBoardStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = authContext(call, users)
    if (ctx.user == null) {
        unauthorized(call)
        return
    }
    val id = call.parameters["id"] ?: run {
        badRequest(call)
        return
    }
    val lotId = call.parameters["lotId"] ?: run {
        badRequest(call)
        return
    }
    val obj = catalogById(listings, userListings)[id] ?: run {
        notFound(call)
        return
    }
    val ownerId = optString(obj, "ownerUserId")
    // A listing with a blank owner can be patched by any signed-in user; otherwise only its owner
    // or one of these three roles gets through.
    if (ownerId.isNotBlank() && ownerId != ctx.user.id && ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")) {
        forbidden(call, "not_owner")
        return
    }
    val patch = parseBody(call.receiveText())
    chess.updateLot(id, lotId, patch)
    // Falls back to an empty JSON object when the store has no object for this listing.
    val updated = chess.objectByListingId(id) ?: JsonObject()
    call.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
}
