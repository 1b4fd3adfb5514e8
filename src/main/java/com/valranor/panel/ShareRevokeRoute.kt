/*
 * Lets an authenticated user revoke a collection's share link and replies with an empty JSON
 * object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend inline fun PipelineContext<Unit, ApplicationCall>.shareRevokeRoute(
    users: UserStore,
    analytics: AnalyticsStore,
) {
    authContext(context, users).user ?: return unauthorized(context)
    val cid = context.parameters["id"] ?: return badRequest(context)
    // The collection is not looked up first, so an unknown id still gets the empty reply.
    analytics.revoke(cid)
    context.respondText("{}", ContentType.Application.Json)
}
