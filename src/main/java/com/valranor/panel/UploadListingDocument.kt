package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * POST /api/listings/{id}/documents (multipart).
 * Auth: any logged-in user when the listing has no owner; otherwise the listing owner,
 * AGENCY_LEAD, MODERATOR or DEVELOPER. Other users → 403.
 * Form fields: `titleRu` (default empty) and `kind` (default `GENERAL`) before the file part.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.uploadListingDocument(
    users: UserStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
    documents: ListingDocumentsStore,
) {
    val ctx = call.authContext(users)
    val u = ctx.user ?: return unauthorized(call)

    val id = call.parameters["id"] ?: return badRequest(call)
    val listing = catalogById(listings, userListings)[id] ?: return notFound(call)
    // Only the listing owner or AGENCY_LEAD / MODERATOR / DEVELOPER may attach documents.
    val ownerId = listing.optString("ownerUserId")
    // A blank ownerUserId skips the role check, so any logged-in user may attach documents to an
    // unowned listing.
    if (ownerId.isNotBlank() && ownerId != u.id &&
        u.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")
    ) return forbidden(call, "not_owner")

    val mp = call.receive<MultiPartData>()
    val saved = mutableListOf<ListingDocumentDto>()
    var titleRu = ""
    var kind = "GENERAL"
    // titleRu and kind apply only to the next file part, so they must arrive before it; fields
    // sent after the last file are ignored.
    mp.forEachPart { part ->
        when (part) {
            is PartData.FormItem -> when (part.name) {
                "titleRu" -> titleRu = part.value.trim()
                "kind" -> kind = part.value.trim().uppercase().ifBlank { "GENERAL" }
            }
            is PartData.FileItem -> {
                val mime = part.contentType?.toString()?.lowercase() ?: ""
                // A file with an unlisted or missing content type is skipped and left out of the
                // response; a skipped part is still disposed.
                if (mime !in ListingDocumentsStore.allowedMimes) return@forEachPart part.dispose()
                // Falls back to "doc" when the client sends no file name.
                val stored = part.originalFileName ?: "doc"
                val bytes = part.streamProvider().use { it.readBytes() }
                // An empty file or one over the store's limit is skipped the same way.
                if (bytes.isEmpty() || bytes.size > ListingDocumentsStore.MAX_BYTES) {
                    return@forEachPart part.dispose()
                }
                val doc = documents.saveBytes(id, u.id, stored, mime, bytes, titleRu, kind)
                // Reset so the next file does not inherit this file's title or kind.
                titleRu = ""; kind = "GENERAL"
                saved += doc
            }
            else -> {}
        }
        part.dispose()
    }

    // Lists only saved files; an empty array means nothing was accepted.
    val out = JsonArray()
    for (d in saved) out.add(JsonObject().apply {
        addProperty("id", d.id)
        addProperty("url", "/api/listings/$id/documents/${d.storedName}")
        addProperty("titleRu", d.titleRu)
        addProperty("mime", d.mime)
    })
    call.respondText(gsonApi.toJson(out), ContentType.Application.Json)
}
