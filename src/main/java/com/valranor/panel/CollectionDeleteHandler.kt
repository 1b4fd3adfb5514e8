/*
 * Deletes a collection for a signed-in caller and revokes its analytics, answering 404 if nothing
 * was deleted and an empty JSON object otherwise.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** DELETE: удалить коллекцию + отозвать её аналитику */
suspend fun PipelineContext<Unit, ApplicationCall>.deleteCollection(
    users: UserStore, collections: CollectionStore, analytics: AnalyticsStore,
) {
    val ctx = authContext(context, users)
    if (ctx.user == null) { unauthorized(context); return }
    val colId = context.parameters["id"] ?: return badRequest(context)
    val ok = collections.delete(colId)
    // Revoke runs whether or not delete found the collection, and before the response is chosen.
    analytics.revoke(colId)
    if (!ok) notFound(context) else context.respondText("{}", ContentType.Application.Json)
}
