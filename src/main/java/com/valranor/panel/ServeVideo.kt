/*
 * Serves a stored listing video to anyone: the path parameters pick the bytes from the videos
 * store, missing values are answered by badRequest or notFound, and the response may be cached
 * publicly for a day.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

/** GET /api/listings/{id}/videos/{storedName} — публичная отдача файла. */
suspend fun PipelineContext<Unit, ApplicationCall>.serveVideo(videos: ListingVideosStore) {
    val id = call.parameters["id"] ?: return badRequest(call)
    val name = call.parameters["storedName"] ?: return badRequest(call)
    val bytes = videos.bytesOf(id, name) ?: return notFound(call)
    val mime = videos.mimeFor(name)
    call.response.header("Cache-Control", "public, max-age=86400")
    // For example, "video/mp4" becomes video and mp4, while a value with no slash falls back to
    // octet-stream.
    val parts = mime.split('/', limit = 2)
    call.respondBytes(
        bytes,
        if (parts.size == 2) ContentType(parts[0], parts[1]) else ContentType.Application.OctetStream,
    )
}
