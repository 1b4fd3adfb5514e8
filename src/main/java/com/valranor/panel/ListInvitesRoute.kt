/*
 * Serves the invite listing: after the same two-step caller check used when creating invites, it
 * serializes whatever the store returns for the caller's agency straight into the response.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Lists the invites of the caller's agency as JSON.
 *
 * Only AGENCY_LEAD or MODERATOR may list invites.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.listInvitesRoute(
    users: UserStore,
    invites: InvitesStore,
) {
    val ctx = authContext(call, users)
    if (ctx.user == null) return unauthorized(call)
    if (ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR")) {
        return forbidden(call, "only_lead_or_moderator")
    }
    // The agency comes from the authenticated user, not from the request.
    call.respondText(
        gsonApi.toJson(invites.listForAgency(ctx.user.agency)),
        ContentType.Application.Json,
    )
}
