/*
 * Clears the plan image reference for one lot of a listing. It requires a signed-in user and the
 * "id" and "lotId" path parameters, and looks the listing up in the catalog built from both
 * listing sources. It then checks ownership, clears the lot's plan in the chessboard store and
 * replies with an empty JSON object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Removes a lot's plan from the chessboard. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.deleteLotPlan(
    users: UserStore,
    chess: ChessBoardStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = authContext(context, users)
    if (ctx.user == null) { context.unauthorized(); return }
    val listingId = context.parameters["id"] ?: return context.badRequest()
    val lotId = context.parameters["lotId"] ?: return context.badRequest()
    val listing = catalogById(listings, userListings)[listingId] ?: return context.notFound()
    val owner = listing.optString("ownerUserId")
    // A listing with a blank ownerUserId can be changed by any signed-in user; otherwise only its
    // owner or the AGENCY_LEAD, MODERATOR or DEVELOPER roles pass.
    if (owner.isNotBlank() && owner != ctx.user.id &&
        ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")
    ) {
        return context.forbidden("not_owner")
    }
    chess.clearLotPlan(listingId, lotId)
    context.respondText("{}", ContentType.Application.Json)
}
