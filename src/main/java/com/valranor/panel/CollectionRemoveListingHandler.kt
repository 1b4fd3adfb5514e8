/*
 * Removes one listing from a collection for a signed-in caller, taking both ids from the path and
 * returning the updated collection as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** DELETE: убрать объявление из коллекции (параметры cid, lid) */
suspend fun PipelineContext<Unit, ApplicationCall>.removeListingFromCollection(
    users: UserStore, collections: CollectionStore,
) {
    val ctx = authContext(context, users)
    if (ctx.user == null) { unauthorized(context); return }
    // Both cid and lid must be in the path, otherwise 400.
    val colId = context.parameters["cid"] ?: return badRequest(context)
    val listingId = context.parameters["lid"] ?: return badRequest(context)
    // A null from removeListing means 404.
    val updated = collections.removeListing(colId, listingId) ?: return notFound(context)
    context.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
}
