/*
 * Serves one stored document of a listing as raw bytes, calling badRequest when the id or
 * storedName path parameter is missing and notFound when the store returns no bytes for that pair.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.downloadListingDocument(documents: ListingDocumentsStore) {
    val id = call.parameters["id"] ?: return badRequest(call)
    val name = call.parameters["storedName"] ?: return badRequest(call)
    val bytes = documents.bytesOf(id, name) ?: return notFound(call)
    val mime = documents.mimeFor(name)
    call.response.header("Cache-Control", "public, max-age=86400")
    // A mime such as "image/png" splits into type "image" and subtype "png"; a value without a
    // slash falls back to octet-stream.
    val ct = mime.split('/', limit = 2).let { parts ->
        if (parts.size == 2) ContentType(parts[0], parts[1]) else ContentType.Application.OctetStream
    }
    call.respondBytes(bytes, ct)
}
