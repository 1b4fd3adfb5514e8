/*
 * Serves the listing catalog as a JSON array filtered by the request's query parameters. The raw
 * data comes from catalogRawMerged, which combines the main dataset and the user listings, and is
 * parsed into JsonObjects. Each object is checked against every filter that is active, and the
 * first failing check skips it. Objects that pass go through enrichWithMedia, and the result is
 * ordered by sortByTopFirst. A small, capped number of objects without coordinates may be passed
 * to maybeFillCoords during the scan. The document and video stores are read through per-request
 * caches keyed by listing id.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.util.LinkedHashMap

suspend fun PipelineContext<Unit, ApplicationCall>.catalogRoute(
    topPlacements: TopPlacementStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
    photos: ListingPhotosStore,
    application: Application,
    geocode: GeocodeService,
    videos: ListingVideosStore,
    documents: ListingDocumentsStore,
) {
    // Most filters below are off when their parameter is absent or blank. Numeric filters are also
    // off when the value does not parse, so priceMin=abc ignores the price floor instead of
    // failing the request.
    val q = call.request.queryParameters
    val rawJson = catalogRawMerged(listings, userListings)
    val arr = JsonParser.parseString(rawJson).asJsonArray
    val filtered = JsonArray()
    val dealType = q["dealType"]?.takeIf { it.isNotBlank() }
    val segment = q["segment"]?.takeIf { it.isNotBlank() }
    val marz = q["marz"]?.takeIf { it.isNotBlank() }
    // The city, region, text, completionQuarter and developer values are lowercased once here.
    // Each listing's field is lowercased in the loop, which makes those substring tests
    // case-insensitive.
    val city = q["city"]?.takeIf { it.isNotBlank() }?.lowercase()
    val region = q["region"]?.takeIf { it.isNotBlank() }?.lowercase()
    val priceMin = q["priceMin"]?.toLongOrNull()
    val priceMax = q["priceMax"]?.toLongOrNull()
    val rooms = q["rooms"]?.toIntOrNull()
    val text = q["q"]?.trim()?.lowercase()
    val areaMin = q["areaMin"]?.toDoubleOrNull()
    val areaMax = q["areaMax"]?.toDoubleOrNull()
    val floorMin = q["floorMin"]?.toIntOrNull()
    val floorMax = q["floorMax"]?.toIntOrNull()
    val floorsTotalMin = q["floorsTotalMin"]?.toIntOrNull()
    val renovation = q["renovation"]?.takeIf { it.isNotBlank() }
    val furnishing = q["furnishing"]?.takeIf { it.isNotBlank() }
    val pets = q["pets"]?.takeIf { it.isNotBlank() }
    val kids = q["kids"]?.takeIf { it.isNotBlank() }
    val completionQuarter = q["completionQuarter"]?.takeIf { it.isNotBlank() }?.lowercase()
    val developer = q["developer"]?.takeIf { it.isNotBlank() }?.lowercase()
    // A value like "new, ,hot" becomes ["new","hot"]. An empty result turns the badge filter off.
    val badgesParam = q["badges"]?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }.orEmpty()
    // These four flags only take effect on the exact value "1". topOnly below also accepts "true".
    val hasPhotos = q["hasPhotos"]
    val hasVideo = q["hasVideo"]
    val hasChessboard = q["hasChessboard"]
    val hasDocuments = q["hasDocuments"]
    val leaseMinMonthsMax = q["leaseMinMonthsMax"]?.toIntOrNull()
    val plotAreaMin = q["plotAreaMin"]?.toDoubleOrNull()
    val parkingType = q["parkingType"]?.takeIf { it.isNotBlank() }
    val landZoning = q["landZoning"]?.takeIf { it.isNotBlank() }
    val commercialUse = q["commercialUse"]?.takeIf { it.isNotBlank() }
    val topOnly = q["topOnly"].let { it == "1" || it == "true" }
    // Fetched once per request, so every listing is checked against the same set of top ids.
    val activeTop = topPlacements.activeTopListingIds()
    val docCache = LinkedHashMap<String, Boolean>()
    val videoCache = LinkedHashMap<String, Boolean>()
    // Number of listings without coordinates that may be geocoded in this request
    var geocodeBudget = q["geocode"]?.toIntOrNull()?.coerceIn(0, 5) ?: 0

    for (i in 0 until arr.size()) {
        val o = arr[i].asJsonObject
        val lid = optString(o, "id")
        // This runs before any filter, so a listing that is later filtered out still uses up the
        // budget.
        if (geocodeBudget > 0) {
            // A missing, null, non-numeric or zero latitude counts as absent. The same rule
            // applies to longitude.
            val hasLat = o.has("latitude") && !o["latitude"].isJsonNull &&
                runCatching { o["latitude"].asDouble }.getOrDefault(0.0) != 0.0
            val hasLng = o.has("longitude") && !o["longitude"].isJsonNull &&
                runCatching { o["longitude"].asDouble }.getOrDefault(0.0) != 0.0
            if (!hasLat || !hasLng) {
                maybeFillCoords(application, geocode, o)
                // The budget goes down on every attempt, whether or not coordinates are found.
                geocodeBudget--
            }
        }
        if (dealType != null && optString(o, "dealType") != dealType) continue
        if (segment != null && optString(o, "segment") != segment) continue
        if (marz != null && optString(o, "provinceMarzCode") != marz) continue
        if (city != null) {
            val c = optString(o, "city").lowercase()
            if (!c.contains(city)) continue
        }
        if (region != null) {
            val hint = optString(o, "regionHint").lowercase()
            if (!hint.contains(region)) continue
        }
        val price = optLong(o, "priceAmd")
        if (priceMin != null && price < priceMin) continue
        if (priceMax != null && price > priceMax) continue
        if (rooms != null) {
            // A listing without rooms gets -1, so it never matches a rooms filter.
            val r = if (o.has("rooms") && !o["rooms"].isJsonNull) o["rooms"].asInt else -1
            if (r != rooms) continue
        }
        val area = if (o.has("areaSqm") && !o["areaSqm"].isJsonNull) {
            runCatching { o["areaSqm"].asDouble }.getOrDefault(0.0)
        } else 0.0
        if (areaMin != null && area < areaMin) continue
        // A missing area reads as 0. It passes areaMax but fails any positive areaMin.
        if (areaMax != null && area > 0 && area > areaMax) continue
        val flr = if (o.has("floor") && !o["floor"].isJsonNull) runCatching { o["floor"].asInt }.getOrDefault(-1) else -1
        // An unknown floor (-1) passes both floor bounds. With floorMin=3, floor 2 is excluded and
        // floor -1 is kept.
        if (floorMin != null && flr in 0 until floorMin) continue
        if (floorMax != null && flr > floorMax) continue
        val flrTot = if (o.has("floorsTotal") && !o["floorsTotal"].isJsonNull) {
            runCatching { o["floorsTotal"].asInt }.getOrDefault(0)
        } else 0
        // An unknown total (0) passes. With floorsTotalMin=9, buildings with 1 to 8 floors are
        // excluded.
        if (floorsTotalMin != null && flrTot in 1 until floorsTotalMin) continue
        // Renovation, parking type and land zoning need a case-insensitive exact match.
        // Furnishing, pets, kids and commercial use only need the value to appear as a substring.
        if (renovation != null && !optString(o, "renovationRu").equals(renovation, ignoreCase = true)) continue
        if (furnishing != null && !optString(o, "furnishingRu").contains(furnishing, ignoreCase = true)) continue
        if (pets != null && !optString(o, "petsRu").contains(pets, ignoreCase = true)) continue
        if (kids != null && !optString(o, "kidsRu").contains(kids, ignoreCase = true)) continue
        if (completionQuarter != null) {
            val c = optString(o, "completionQuarter").lowercase()
            if (!c.contains(completionQuarter)) continue
        }
        if (developer != null) {
            val d = optString(o, "developer").lowercase()
            if (!d.contains(developer)) continue
        }
        if (badgesParam.isNotEmpty()) {
            val lb = if (o.has("badges") && o["badges"].isJsonArray) {
                o.getAsJsonArray("badges").mapNotNull { el ->
                    runCatching { el.asString }.getOrNull()
                }
            } else emptyList()
            // A listing passes if it carries any one of the requested badges.
            val ok = badgesParam.any { w -> lb.any { it.equals(w, ignoreCase = true) } }
            if (!ok) continue
        }
        if (hasPhotos == "1") {
            // Photos from the photo store and any inline "photos" array are added together. The
            // listing is excluded only when both are empty.
            val pl = photos.forListing(lid).size +
                if (o.has("photos") && o["photos"].isJsonArray) o.getAsJsonArray("photos").size() else 0
            if (pl == 0) continue
        }
        if (hasVideo == "1") {
            if (!listingHasVideos(videoCache, videos, lid)) continue
        }
        if (hasChessboard == "1") {
            val ok = o.has("chessboardSupported") && !o["chessboardSupported"].isJsonNull &&
                o["chessboardSupported"].asBoolean
            if (!ok) continue
        }
        if (hasDocuments == "1") {
            if (!listingHasDocs(docCache, documents, lid)) continue
        }
        if (leaseMinMonthsMax != null) {
            val lm = if (o.has("leaseMinMonths") && !o["leaseMinMonths"].isJsonNull) {
                runCatching { o["leaseMinMonths"].asInt }.getOrDefault(0)
            } else 0
            // An unset or zero minimum lease passes. Only a stated minimum longer than the limit
            // excludes the listing.
            if (lm > 0 && lm > leaseMinMonthsMax) continue
        }
        if (plotAreaMin != null) {
            val ps = if (o.has("plotAreaSotka") && !o["plotAreaSotka"].isJsonNull) {
                runCatching { o["plotAreaSotka"].asDouble }.getOrDefault(0.0)
            } else 0.0
            // A missing plot area counts as 0, so any positive plotAreaMin excludes the listing.
            if (ps < plotAreaMin) continue
        }
        if (parkingType != null && !optString(o, "parkingType").equals(parkingType, ignoreCase = true)) continue
        if (landZoning != null && !optString(o, "landZoning").equals(landZoning, ignoreCase = true)) continue
        if (commercialUse != null &&
            !optString(o, "commercialUseRu").contains(commercialUse, ignoreCase = true)
        ) continue
        if (topOnly && lid !in activeTop) continue
        if (!text.isNullOrBlank()) {
            // The six fields are joined with spaces before matching. A query can therefore match
            // across neighbouring fields, for example the end of the city and the start of the
            // address line.
            val blob = listOf(
                optString(o, "title"),
                optString(o, "city"),
                optString(o, "addressLine"),
                optString(o, "regionHint"),
                optString(o, "developer"),
                optString(o, "complexName"),
            ).joinToString(" ").lowercase()
            if (text !in blob) continue
        }
        filtered.add(enrichWithMedia(videos, documents, topPlacements, application, photos, o))
    }
    // Sorting happens after filtering, so only matching listings are reordered.
    val sorted = sortByTopFirst(topPlacements, application, filtered)
    call.respondText(gsonApi.toJson(sorted), ContentType.Application.Json)
}

/**
 * getOrPut also stores false. A listing with no documents is therefore looked up in the store only
 * once per request.
 */
private fun listingHasDocs(
    docCache: MutableMap<String, Boolean>,
    documents: ListingDocumentsStore,
    lid: String,
) = docCache.getOrPut(lid) { documents.forListing(lid).isNotEmpty() }

/**
 * Works the same way as listingHasDocs, but checks the video store.
 */
private fun listingHasVideos(
    videoCache: MutableMap<String, Boolean>,
    videos: ListingVideosStore,
    lid: String,
) = videoCache.getOrPut(lid) { videos.forListing(lid).isNotEmpty() }
