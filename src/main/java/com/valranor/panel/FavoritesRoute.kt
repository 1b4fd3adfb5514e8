/*
 * Serves the signed-in user's favorites as a JSON array. Each stored favorite is looked up in one
 * id map built over both catalogs and enriched with media before the array is serialized.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.favoritesRoute(
    users: UserStore,
    favorites: FavoritesStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
    videos: ListingVideosStore,
    documents: ListingDocumentsStore,
    topPlacements: TopPlacementStore,
    app: Application,
    photos: ListingPhotosStore
) {
    val ctx = authContext(context, users)
    val user = ctx.user ?: return context.unauthorized()
    val list = favorites.listForUser(user.id)
    val byId = catalogById(listings, userListings)
    val arr = JsonArray()
    for (fav in list) {
        // Favorites whose listing id is in neither catalog are skipped, so the array can be
        // shorter than the stored list. Order follows listForUser.
        val l = byId[fav.listingId] ?: continue
        arr.add(enrichWithMedia(videos, documents, topPlacements, app, photos, l))
    }
    context.respondText(gsonApi.toJson(arr), ContentType.Application.Json)
}
