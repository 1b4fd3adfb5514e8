/*
 * Serves one catalog listing by its id path parameter, with no login required. The listing is
 * looked up in a map built from the dataset and the user listings. A missing entry gets a
 * not-found reply. A found entry may get coordinates filled, is enriched with media data and is
 * returned as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Public access (public catalog). */
internal suspend fun PipelineContext<Unit, ApplicationCall>.getListingById(
    listings: ListingsDataset,
    userListings: UserListingsStore,
    application: Application,
    geocode: GeocodeService,
    videos: ListingVideosStore,
    documents: ListingDocumentsStore,
    topPlacements: TopPlacementStore,
    photos: ListingPhotosStore,
) {
    // A request with no id parameter gets a bad-request reply before any lookup is done.
    val id = call.parameters["id"] ?: run { badRequest(call); return }
    // catalogById is called again on every request, and an unknown id ends with notFound.
    val obj = catalogById(listings, userListings)[id] ?: run { notFound(call); return }
    maybeFillCoords(application, geocode, obj)
    // The reply is the enriched object, built from obj after the coordinate step has run.
    val enriched = enrichWithMedia(videos, documents, topPlacements, application, photos, obj)
    call.respondText(gsonApi.toJson(enriched), ContentType.Application.Json)
}
