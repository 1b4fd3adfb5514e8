/*
 * Deletes the saved search named by the path id for the signed-in caller, and replies with an
 * empty JSON object when it succeeds.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.deleteSavedSearch(
    users: UserStore,
    savedSearches: SavedSearchesStore,
) {
    val ctx = authContext(context, users)
    val caller = ctx.user ?: return unauthorized(context)
    val id = context.parameters["id"] ?: return badRequest(context)
    // delete also gets the caller's id; a false result is answered with notFound.
    if (!savedSearches.delete(id, caller.id)) notFound(context)
    else context.respondText("{}", ContentType.Application.Json)
}
