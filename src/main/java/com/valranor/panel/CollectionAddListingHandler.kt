/*
 * Adds one listing to a collection for a signed-in caller, taking the collection id from the path
 * and listingId from the JSON body, then returns the updated collection as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** POST: добавить объявление в коллекцию, тело { "listingId": ... } */
suspend fun PipelineContext<Unit, ApplicationCall>.addListingToCollection(
    users: UserStore, collections: CollectionStore,
) {
    val ctx = authContext(context, users)
    // Without a user the call answers unauthorized and stops before touching the path or body.
    if (ctx.user == null) { unauthorized(context); return }
    val colId = context.parameters["id"] ?: return badRequest(context)
    val rawBody = context.receiveText()
    val body = parseBody(rawBody)
    val listingId = optString(body, "listingId")
    // A blank listingId gets 400 with code listingId_required.
    if (listingId.isBlank()) return badRequest(context, "listingId_required")

    // A null from addListing means 404; otherwise the result is serialised with gsonApi.
    val updated = collections.addListing(colId, listingId) ?: return notFound(context)
    context.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
}
