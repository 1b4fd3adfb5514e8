/*
 * Accepts a multipart upload of a listing's common plan and makes the last stored file that plan.
 * The caller must be signed in, name an existing listing and own it or hold a privileged role, as
 * in the deletion handler. Each part goes to saveDocumentPart, which reports back through a shared
 * holder. The chess-board store then gets the document's URL and title, and the same pair is
 * returned as JSON.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import kotlin.jvm.internal.Ref

class UploadCommonPlanHandler(
    private val users: UserStore,
    private val chess: ChessBoardStore,
    private val listings: ListingsDataset,
    private val userListings: UserListingsStore,
    private val documents: ListingDocumentsStore,
) {
    suspend operator fun PipelineContext<*, ApplicationCall>.invoke() {
        val ctx = call.authContext(users)
        if (ctx.user == null) return call.unauthorized()
        val id = call.parameters["id"] ?: return call.badRequest()
        val listing = catalogById(listings, userListings)[id]
            ?: return call.notFound()
        val owner = listing.optString("ownerUserId")
        if (owner.isNotBlank() && owner != ctx.user.id && ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")) {
            return call.forbidden("not_owner")
        }

        // The upload body is read only after every check has passed.
        val multipart = call.receiveMultipart()
        // A mutable holder lets the per-part callback hand a saved document back to this method;
        // it starts as null.
        val saved = Ref.ObjectRef<ListingDocumentDto?>()
        // Every accepted file part is stored, but only the last one becomes the common plan.
        // Empty files and files over 16 MiB are skipped; if nothing passes, the call ends with no_file.
        multipart.forEachPart { part -> part.saveDocumentPart(saved, documents, id, ctx) }
        val doc = saved.element
        if (doc != null) {
            // The URL joins the listing id and the stored name, so id 7 and stored name a.png give
            // /api/listings/7/documents/a.png.
            val url = "/api/listings/$id/documents/${doc.storedName}"
            // The stored plan and the JSON reply use the same URL and titleRu, so they always
            // match.
            chess.setCommonPlan(id, url, doc.titleRu)
            val meta = JsonObject().apply {
                addProperty("commonPlanUrl", url)
                addProperty("commonPlanName", doc.titleRu)
            }
            call.respondText(gsonApi.toJson(meta), ContentType.Application.Json)
        } else {
            call.badRequest("no_file")
        }
    }
}
