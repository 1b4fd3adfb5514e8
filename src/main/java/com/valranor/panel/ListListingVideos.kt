/*
 * Lists a listing's videos as a JSON array with no auth check, one object per record from
 * forListing, in the order it returns them; a missing id gives 400.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** GET /api/listings/{id}/videos. Public. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.listListingVideos(
    videos: ListingVideosStore,
) {
    val id = call.parameters["id"] ?: return badRequest(call)
    val arr = JsonArray()
    for (v in videos.forListing(id)) arr.add(JsonObject().apply {
        addProperty("id", v.id)
        // The url is built from the path id and the stored file name, not from the video's own id.
        addProperty("url", "/api/listings/$id/videos/${v.storedName}")
        addProperty("mime", v.mime)
        addProperty("originalName", v.originalName)
        addProperty("captionRu", v.captionRu)
        addProperty("sortOrder", v.sortOrder)
        addProperty("sizeBytes", v.sizeBytes)
        addProperty("uploadedAtIso", v.uploadedAtIso)
    })
    call.respondText(gsonApi.toJson(arr), ContentType.Application.Json)
}
