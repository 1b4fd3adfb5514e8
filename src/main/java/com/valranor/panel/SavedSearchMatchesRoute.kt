package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * For each of the caller's saved searches, run the filter against the merged catalog and report
 * how many listings match now and which of them are not yet in the search's seen listing ids.
 * Returns: array of { search, matchesNow, newCount, newListingIds: [listingIds] }.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.savedSearchMatchesRoute(
    users: UserStore,
    savedSearches: SavedSearchesStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = authContext(call, users)
    ctx.user ?: return call.unauthorized()
    val mine = savedSearches.listForUser(ctx.user.id)
    // The catalog is parsed once per request and reused for every saved search.
    val all = JsonParser.parseString(catalogRawMerged(listings, userListings)).asJsonArray
    val outArr = JsonArray()
    for (s in mine) {
        val matchIds = mutableListOf<String>()
        all.forEach { el ->
            val o = el.asJsonObject
            // Blank search fields mean no constraint; non-blank ones need an exact, case-sensitive
            // match.
            if (s.dealType.isNotBlank() && optString(o, "dealType") != s.dealType) return@forEach
            if (s.segment.isNotBlank() && optString(o, "segment") != s.segment) return@forEach
            if (s.marz.isNotBlank() && optString(o, "provinceMarzCode") != s.marz) return@forEach
            val price = optLong(o, "priceAmd")
            // Both price bounds are inclusive; a null bound leaves that side open.
            if (s.priceMin != null && price < s.priceMin) return@forEach
            if (s.priceMax != null && price > s.priceMax) return@forEach
            if (s.rooms != null) {
                // Missing or null rooms count as -1, so such listings fail any non-negative rooms
                // filter.
                val r = if (o.has("rooms") && !o.get("rooms").isJsonNull) o.get("rooms").asInt else -1
                if (r != s.rooms) return@forEach
            }
            if (!matchesSavedQuery(o, s.query)) return@forEach
            val id = optString(o, "id")
            matchIds += id
        }
        // Seen ids are only read here, so repeated calls keep reporting the same new listings.
        val newIds = matchIds.filter { it !in s.seenListingIds }
        val entry = JsonObject().apply {
            add("search", gsonApi.toJsonTree(s))
            addProperty("matchesNow", matchIds.size)
            addProperty("newCount", newIds.size)
            val arr = JsonArray(); newIds.forEach { arr.add(it) }
            add("newListingIds", arr)
        }
        outArr.add(entry)
    }
    call.respondText(gsonApi.toJson(outArr), ContentType.Application.Json)
}

/**
 * A blank query matches every listing. Otherwise the query is a case-insensitive substring test over
 * the space-joined fields, so it can span two adjacent fields. CreateSavedSearch applies it too.
 */
internal fun matchesSavedQuery(o: JsonObject, query: String): Boolean {
    if (query.isBlank()) return true
    val blob = listOf(
        optString(o, "title"), optString(o, "city"), optString(o, "addressLine"),
        optString(o, "regionHint"), optString(o, "complexName"),
    ).joinToString(" ").lowercase()
    return blob.contains(query.lowercase())
}
