/*
 * Resolves a public share token to its collection and returns that collection's listings, each
 * enriched with media. No sign-in is checked, because the token alone selects the collection. The
 * view is recorded only after the token and collection both resolve, so unknown tokens are never
 * counted.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.sharedCollectionRoute(
    analytics: AnalyticsStore,
    collections: CollectionStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
    videos: ListingVideosStore,
    documents: ListingDocumentsStore,
    topPlacements: TopPlacementStore,
    app: Application,
    photos: ListingPhotosStore
) {
    val token = context.parameters["token"] ?: return context.badRequest()
    val share = analytics.byToken(token) ?: return context.notFound()
    val coll = collections.get(share.collectionId) ?: return context.notFound()

    val byId = catalogById(listings, userListings)
    val resolved = JsonArray()
    for (id in coll.listingIds) {
        // Order follows the collection's listingIds. Ids found in neither catalog are left out of
        // the response but still go to recordView.
        val l = byId[id] ?: continue
        resolved.add(enrichWithMedia(videos, documents, topPlacements, app, photos, l))
    }

    // Count this view (hashed visitor)
    val userAgent = context.request.headers["User-Agent"] ?: ""
    val fwd = context.request.headers["X-Forwarded-For"] ?: context.request.local.remoteHost
    // The user agent and address joined with "|" form the visitor key. A missing user agent hashes
    // as an empty prefix, and a forwarded header is used whole in place of the remote host.
    val hash = sha1("$userAgent|$fwd")
    analytics.recordView(token, hash, coll.listingIds)

    val payload = JsonObject()
    payload.addProperty("collectionId", coll.id)
    payload.addProperty("name", coll.name)
    payload.add("listings", resolved)
    context.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
