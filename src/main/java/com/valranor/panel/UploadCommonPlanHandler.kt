package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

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
        // A blank ownerUserId lets any signed-in user change the plan. Otherwise only the owner or
        // one of these three roles may.
        if (owner.isNotBlank() && owner != ctx.user.id && ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")) {
            return call.forbidden("not_owner")
        }

        val multipart = call.receiveMultipart()
        var saved: ListingDocumentDto? = null
        // Every accepted file part is stored, but only the last one becomes the common plan.
        multipart.forEachPart { part ->
            if (part is PartData.FileItem) {
                val mime = part.contentType?.toString() ?: "image/jpeg"
                val name = part.originalFileName ?: "plan-$id"
                // The whole part is read into memory before the size check runs.
                val bytes = part.streamProvider().use { it.readBytes() }
                // Empty files and files over 16 MiB (16,777,216 bytes) are skipped without an
                // error. If nothing passes, the call ends with no_file.
                if (bytes.isNotEmpty() && bytes.size <= 16 * 1024 * 1024) {
                    saved = documents.saveBytes(
                        id,
                        ctx.user.id,
                        name,
                        mime,
                        bytes,
                        "План квартиры $id",
                        "PLAN_LOT",
                    )
                }
            }
            part.dispose()
        }
        // The var is copied to a local val so it can be smart-cast.
        val doc = saved
        if (doc != null) {
            val url = "/api/listings/$id/documents/${doc.storedName}"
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
