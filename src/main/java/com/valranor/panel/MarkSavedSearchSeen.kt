/*
 * Marks ids in a saved search as seen for the signed-in caller, taking the search id from the path
 * and the ids from the JSON body, then returns markSeen's result as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.markSavedSearchSeen(
    users: UserStore,
    savedSearches: SavedSearchesStore,
) {
    val ctx = authContext(context, users)
    val caller = ctx.user ?: return unauthorized(context)
    val id = context.parameters["id"] ?: return badRequest(context)
    val body = parseBody(context.receiveText())
    // Without an "ids" array, markSeen gets an empty list.
    val ids = body.getAsJsonArray("ids")?.mapNotNull { it.asString } ?: emptyList()
    val saved = savedSearches.markSeen(id, caller.id, ids)
    if (saved == null) notFound(context)
    else context.respondText(gsonApi.toJson(saved), ContentType.Application.Json)
}
