/*
 * Answers a listing's photo request with a JSON array: each stored photo for the id becomes one
 * object, and gsonApi serializes the array.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.listPhotos(photos: ListingPhotosStore) {
    // A missing id sends a bad request and returns before any store lookup.
    val id = context.parameters["id"] ?: run { badRequest(context); return }
    val arr = photos.forListing(id).map { p ->
        JsonObject().apply {
            addProperty("id", p.id)
            // Points at the photo-serving route, built from the listing id and the stored file
            // name.
            addProperty("url", "/api/listings/$id/photos/${p.storedName}")
            addProperty("isCover", p.isCover)
            addProperty("captionRu", p.captionRu)
            addProperty("sortOrder", p.sortOrder)
            addProperty("originalName", p.originalName)
            addProperty("uploadedAtIso", p.uploadedAtIso)
        }
    }.let { list -> JsonArray().also { a -> list.forEach(a::add) } }
    context.respondText(gsonApi.toJson(arr), ContentType.Application.Json)
}
