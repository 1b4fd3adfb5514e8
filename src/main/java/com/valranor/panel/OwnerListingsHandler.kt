/*
 * Returns as JSON every stored listing whose ownerUserId equals the id path parameter. Each one is
 * passed through enrichWithMedia together with the video, document, photo and top-placement
 * stores.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.ownerListings(userListings: UserListingsStore, videos: ListingVideosStore, documents: ListingDocumentsStore, topPlacements: TopPlacementStore, application: Application, photos: ListingPhotosStore) {
    // A missing id ends the call with badRequest.
    val id = context.parameters["id"] ?: return badRequest(context)
    val arr = JsonArray()
    // All listings are loaded and then filtered in memory. An owner with no listings gets an empty
    // array, not an error.
    userListings.readAll().filter { it.optString("ownerUserId") == id }.forEach { obj ->
        arr.add(enrichWithMedia(videos, documents, topPlacements, application, photos, obj))
    }
    context.respondText(gsonApi.toJson(arr), ContentType.Application.Json)
}
