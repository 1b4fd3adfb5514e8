/*
 * Attaches an uploaded plan image to one lot of a listing, using the same sign-in, path-parameter,
 * lookup and ownership checks as the delete handler. The multipart body goes part by part to
 * LotPlanPartSaver, which stores files through the documents store. The stored name of the saved
 * document becomes a listing-document URL, which is written to the lot in the chessboard store and
 * returned as lotId and planUrl.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Uploads a lot's plan through [ListingDocumentsStore] and stores its URL in the chessboard. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.uploadLotPlan(
    users: UserStore,
    chess: ChessBoardStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
    documents: ListingDocumentsStore,
) {
    val ctx = authContext(context, users)
    if (ctx.user == null) { context.unauthorized(); return }
    val listingId = context.parameters["id"] ?: return context.badRequest()
    val lotId = context.parameters["lotId"] ?: return context.badRequest()
    val listing = catalogById(listings, userListings)[listingId] ?: return context.notFound()
    val owner = listing.optString("ownerUserId")
    // A blank owner lets any signed-in user through; otherwise the user must be the owner or hold
    // one of the three roles.
    if (owner.isNotBlank() && owner != ctx.user.id &&
        ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")
    ) {
        return context.forbidden("not_owner")
    }
    // The body is read only after every check passes, so rejected requests never have their upload
    // stored.
    val mp = context.receiveMultipart()
    val saver = LotPlanPartSaver(lotId, documents, listingId, ctx)
    // The saver keeps the last saved file, so if several file parts are saved, the last one wins.
    mp.forEachPart { part -> saver(part) }
    // If the saver stored nothing, the chessboard is left unchanged.
    val doc = saver.savedDoc ?: return context.badRequest("no_file")
    // For example, listing "L1" with stored name "abc.png" gives
    // "/api/listings/L1/documents/abc.png".
    val imageUrl = "/api/listings/$listingId/documents/${doc.storedName}"
    chess.setLotPlan(listingId, lotId, imageUrl)
    val payload = JsonObject().apply {
        addProperty("lotId", lotId)
        addProperty("planUrl", imageUrl)
    }
    context.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
