/*
 * Serves the invite-creation endpoint: it resolves the caller, applies the role gate before
 * reading the body, creates the invite under the caller's own agency and id, then answers with a
 * JSON object that adds a shareable URL.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Creates a new invite for the caller's agency.
 *
 * Only AGENCY_LEAD or MODERATOR can mint invites. The JSON body may carry
 * a `role`; a missing or blank role defaults to AGENT.
 *
 * The response holds the new token, agency, role and the invite URL
 * built from the request's Host header.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.createInviteRoute(
    users: UserStore,
    invites: InvitesStore,
) {
    val ctx = authContext(call, users)
    // Returning here lets later lines use ctx.user as non-null.
    if (ctx.user == null) return unauthorized(call)
    if (ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR")) {
        return forbidden(call, "only_lead_or_moderator")
    }
    val body = parseBody(call.receiveText())
    // A blank value such as "  " is treated like a missing one and yields AGENT.
    val role = body.optString("role").takeIf { it.isNotBlank() } ?: "AGENT"
    val invite = invites.create(agency = ctx.user.agency, role = role, createdByUserId = ctx.user.id)
    // Without a Host header, the URL falls back to this fixed local address.
    val host = call.request.headers[HttpHeaders.Host] ?: "127.0.0.1:8090"
    val url = "http://$host/#/login?invite=${invite.token}"
    val resp = JsonObject().apply {
        addProperty("token", invite.token)
        addProperty("agency", invite.agency)
        addProperty("role", invite.role)
        addProperty("inviteUrl", url)
    }
    call.respondText(gsonApi.toJson(resp), ContentType.Application.Json)
}
