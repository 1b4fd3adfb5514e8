/*
 * Renders a collection as numbered plain text with Russian labels and returns it as JSON under
 * "text". Listings are resolved through the id map built by catalogById. Unlike the share route,
 * this route never calls authContext.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend inline fun PipelineContext<Unit, ApplicationCall>.collectionTextRoute(
    collections: CollectionStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val cid = context.parameters["id"] ?: return badRequest(context)
    val coll = collections.get(cid) ?: return notFound(context)
    val byId = catalogById(listings, userListings)
    val sb = StringBuilder()
    sb.append("Подборка: ${coll.name}").append('\n')
    sb.append('\n')
    // Numbers come from list position, so a missing listing keeps its slot. For example, if the
    // third id is absent, the output shows "3. [нет в каталоге] <id>".
    coll.listingIds.forEachIndexed { index, id ->
        val obj = byId[id]
        if (obj == null) {
            sb.append("${index + 1}. [нет в каталоге] $id").append('\n')
            return@forEachIndexed
        }
        val title = optString(obj, "title")
        val city = optString(obj, "city")
        val price = optLong(obj, "priceAmd")
        // Only a dealType of exactly "RENT" adds the per-month suffix; any other value adds
        // nothing.
        val unit = if (optString(obj, "dealType") == "RENT") "/мес" else ""
        sb.append("${index + 1}. $title").append('\n')
        sb.append("   $city · $price AMD$unit · $id").append('\n')
        sb.append('\n')
    }
    val text = sb.toString()
    val payload = JsonObject().apply { addProperty("text", text) }
    context.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
