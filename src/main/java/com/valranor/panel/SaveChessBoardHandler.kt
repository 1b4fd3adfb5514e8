package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Saves the chess-board JSON for a listing.
 *
 * Authorization: if the listing has an owner, only that owner, an agency
 * lead, a moderator or a developer can save.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.saveChessBoard(
    users: UserStore,
    chess: ChessBoardStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = authContext(context, users)
    val user = ctx.user ?: return unauthorized(context)
    val id = context.parameters["id"]
        ?: return badRequest(context)

    val listing = catalogById(listings, userListings)[id]
        ?: return notFound(context)
    val owner = listing.optString("ownerUserId")
    // A listing with a blank or absent ownerUserId can be saved by any signed-in user; DEVELOPER
    // is accepted here, unlike video deletion.
    if (owner.isNotBlank() && owner != user.id &&
        user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")
    ) {
        return forbidden(context, "not_owner")
    }

    // The body is read only after the ownership check, so rejected requests never parse it.
    val body = parseBody(context.receiveText())
    val saved = chess.save(id, body)
    context.respondText(gsonApi.toJson(saved), ContentType.Application.Json)
}
