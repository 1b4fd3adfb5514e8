/*
 * Returns a share link for a collection as JSON with the token, a share URL and the collection id.
 * The caller must be authenticated, and the id must name an existing collection; otherwise the
 * route stops early with an error response.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend inline fun PipelineContext<Unit, ApplicationCall>.collectionShareRoute(
    users: UserStore,
    collections: CollectionStore,
    analytics: AnalyticsStore,
) {
    // The user is only checked for presence, and its value is then discarded.
    authContext(context, users).user ?: return unauthorized(context)
    val cid = context.parameters["id"] ?: return badRequest(context)
    val coll = collections.get(cid) ?: return notFound(context)
    val link = analytics.issueOrReuse(cid)
    // The URL host comes from the request's Host header, so it follows whatever address the client
    // used. Without that header a fixed local address is used, and the scheme is always http.
    val host = context.request.headers[HttpHeaders.Host] ?: "127.0.0.1:8090"
    val url = "http://$host/share?token=${link.token}"
    val payload = JsonObject().apply {
        addProperty("token", link.token)
        addProperty("url", url)
        addProperty("collectionId", coll.id)
    }
    context.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
