/*
 * Deletes a user listing named by the id path parameter for a signed-in caller. A listing with an
 * owner may only be removed by that owner, an agency lead or a moderator. Success is answered with
 * an empty JSON object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.deleteListing(
    users: UserStore,
    userListings: UserListingsStore
) {
    val ctx = call.authContext(users)
    if (ctx.user == null) {
        call.unauthorized()
        return
    }
    val id = call.parameters["id"] ?: run {
        call.badRequest()
        return
    }
    val existing = userListings.readAll().find { it.optString("id") == id }
    if (existing == null) {
        call.notFound()
        return
    }
    // A listing with an owner may only be deleted by that owner, an agency lead or a moderator.
    if (existing.optString("ownerUserId").isNotBlank() && existing.optString("ownerUserId") != ctx.user.id) {
        if (ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR")) {
            call.forbidden("not_owner")
            return
        }
    }
    // The store may still report failure if the listing vanished after the lookup; that is
    // answered as not found.
    val ok = userListings.delete(id)
    if (!ok) {
        call.notFound()
        return
    }
    call.respondText("{}", ContentType.Application.Json)
}
