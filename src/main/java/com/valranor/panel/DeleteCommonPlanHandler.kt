/*
 * Handles a request to clear the common plan of one listing, after four checks that each end the
 * call early: the caller is signed in, an id is given, the listing exists in the merged catalog,
 * and the caller may edit it. Only when all pass is the plan cleared.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

class DeleteCommonPlanHandler(
    private val users: UserStore,
    private val chess: ChessBoardStore,
    private val listings: ListingsDataset,
    private val userListings: UserListingsStore,
) {
    suspend operator fun PipelineContext<*, ApplicationCall>.invoke() {
        val ctx = call.authContext(users)
        if (ctx.user == null) return call.unauthorized()
        val id = call.parameters["id"] ?: return call.badRequest()
        val listing = catalogById(listings, userListings)[id]
            ?: return call.notFound()
        val owner = listing.optString("ownerUserId")
        // A listing with a blank ownerUserId may be changed by any signed-in user; otherwise only
        // its owner or a user whose role is AGENCY_LEAD, MODERATOR or DEVELOPER gets past.
        if (owner.isNotBlank() && owner != ctx.user.id && ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")) {
            return call.forbidden("not_owner")
        }
        chess.clearCommonPlan(id)
        // Success returns an empty JSON object.
        call.respondText("{}", ContentType.Application.Json)
    }
}
