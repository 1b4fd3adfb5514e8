/*
 * Returns view statistics for a collection's share link to any signed-in caller. The response
 * holds the token, total views, the number of distinct visitors and view counts per listing.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.shareStatsRoute(users: UserStore, analytics: AnalyticsStore) {
    val ctx = authContext(context, users)
    if (ctx.user == null) { context.unauthorized(); return }
    // The id is used as the key for shareFor.
    val cid = context.parameters["id"] ?: return context.badRequest()
    val share = analytics.shareFor(cid)
    val payload = JsonObject()
    // With no share yet, the same four fields are sent with an empty token, zeros and an empty
    // array, so clients always get one shape.
    if (share == null) {
        payload.addProperty("token", "")
        payload.addProperty("views", 0L)
        payload.addProperty("uniqueViews", 0)
        payload.add("perListing", JsonArray())
    } else {
        payload.addProperty("token", share.token)
        payload.addProperty("views", share.views)
        // Distinct visitors are the size of the stored hash collection: three stored hashes give
        // 3.
        payload.addProperty("uniqueViews", share.uniqueVisitorHashes.size)
        val per = JsonArray()
        for ((lid, count) in share.perListing) {
            val o = JsonObject(); o.addProperty("listingId", lid); o.addProperty("views", count)
            per.add(o)
        }
        payload.add("perListing", per)
    }
    context.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
