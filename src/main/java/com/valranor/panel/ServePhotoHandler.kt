/*
 * Sends one stored photo's bytes: both path parameters are required, an unknown photo gets not
 * found, and the content type comes from the store's mime string.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.servePhoto(photos: ListingPhotosStore) {
    val id = context.parameters["id"] ?: run { badRequest(context); return }
    val stored = context.parameters["storedName"] ?: run { badRequest(context); return }
    val bytes = photos.bytesOf(id, stored) ?: run { notFound(context); return }
    val mime = photos.mimeFor(stored)
    // Let browsers cache photos for a day.
    context.response.header("Cache-Control", "public, max-age=86400")
    // "image/png" splits into "image" and "png"; a mime without a slash falls back to
    // octet-stream.
    val ct = mime.split('/', limit = 2).let { p ->
        if (p.size == 2) ContentType(p[0], p[1]) else ContentType.Application.OctetStream
    }
    context.respondBytes(bytes, ct)
}
