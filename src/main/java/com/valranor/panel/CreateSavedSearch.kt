/*
 * Saves a user's listing search and records which catalog listings already match it. The handler
 * authenticates the caller, reads the filters from the JSON body, scans the merged catalog and
 * keeps the ids of listings that pass every filter that was set. It stores those ids and their
 * count with the search, then returns the stored record as JSON.
 */
package com.valranor.panel

import com.google.gson.JsonParser
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.createSavedSearch(users: UserStore, savedSearches: SavedSearchesStore, listings: ListingsDataset, userListings: UserListingsStore) {
    val ctx = authContext(call, users)
    // Without a user the request gets an unauthorized response and the body is never read.
    val user = ctx.user ?: return unauthorized(call)
    val body = parseBody(call.receiveText()); val name = optString(body, "name")
    // A missing or blank name is rejected before the catalog is loaded.
    if (name.isBlank()) return badRequest(call, "name_required")
    val all = JsonParser.parseString(catalogRawMerged(listings, userListings)).asJsonArray
    val dt = optString(body, "dealType"); val sg = optString(body, "segment"); val mz = optString(body, "marz")
    // Numeric filters become null when the key is absent or JSON null, which switches that filter
    // off.
    val pMin = if (body.has("priceMin") && !body.get("priceMin").isJsonNull) body.get("priceMin").asLong else null
    val pMax = if (body.has("priceMax") && !body.get("priceMax").isJsonNull) body.get("priceMax").asLong else null
    val rms = if (body.has("rooms") && !body.get("rooms").isJsonNull) body.get("rooms").asInt else null
    val qs = optString(body, "query")
    // ids of catalog listings that currently match the saved filters
    val matchingIds = mutableListOf<String>()
    for (el in all) { val o = el.asJsonObject
        // Text filters apply only when non-blank, and a listing must pass every active filter to
        // be kept.
        if (dt.isNotBlank() && optString(o, "dealType") != dt) continue
        if (sg.isNotBlank() && optString(o, "segment") != sg) continue
        if (mz.isNotBlank() && optString(o, "provinceMarzCode") != mz) continue
        val price = optLong(o, "priceAmd")
        // Both bounds are inclusive, so with priceMin 100 a listing priced at 100 is kept.
        if (pMin != null && price < pMin) continue; if (pMax != null && price > pMax) continue
        // A listing with no rooms value counts as -1, so it fails any rooms filter of zero or
        // more.
        if (rms != null && (if (o.has("rooms") && !o.get("rooms").isJsonNull) o.get("rooms").asInt else -1) != rms) continue
        if (!matchesSavedQuery(o, qs)) continue
        matchingIds.add(optString(o, "id"))
    }
    // seenSnapshot and seenListingIds reflect the catalog only as it was at creation time.
    val dto = SavedSearchDto(ownerUserId = user.id, name = name, dealType = dt, segment = sg, marz = mz, priceMin = pMin, priceMax = pMax, rooms = rms, query = qs, seenSnapshot = matchingIds.size, seenListingIds = matchingIds)
    // The response is whatever the store's add returns, not the request's own DTO.
    call.respondText(gsonApi.toJson(savedSearches.add(dto)), ContentType.Application.Json)
}
