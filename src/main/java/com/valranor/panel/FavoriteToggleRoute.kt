/*
 * Resolves the caller before reading the request body, so a request without a user is rejected
 * without parsing anything, then hands the flip to FavoritesStore and echoes its result as JSON.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Toggles a listing in the caller's favorites from { listingId }; returns { listingId, added: bool }. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.toggleFavoriteRoute(
    users: UserStore,
    favorites: FavoritesStore,
) {
    val ctx = authContext(call, users)
    val caller = ctx.user ?: return call.unauthorized()
    val body = parseBody(call.receiveText())
    val id = optString(body, "listingId")
    // A blank or whitespace-only id is rejected here, so the store is never asked to toggle an
    // empty key.
    if (id.isBlank()) return call.badRequest("listingId_required")
    val added = favorites.toggle(caller.id, id)
    val obj = JsonObject().apply {
        addProperty("listingId", id)
        addProperty("added", added)
    }
    call.respondText(gsonApi.toJson(obj), ContentType.Application.Json)
}
