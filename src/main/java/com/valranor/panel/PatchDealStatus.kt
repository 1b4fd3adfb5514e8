/*
 * Changes a deal's status: it authenticates the caller, validates the path id and body status,
 * checks permission against the stored deal, then writes the status with an optional note and
 * returns the updated deal as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Тело JSON {status, note}.
 *
 * Меняет статус сделки. Менять может владелец сделки, AGENCY_LEAD или
 * MODERATOR — иначе 403.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.patchDealStatus(
    users: UserStore,
    deals: DealStore,
) {
    val user = authContext(context, users).user ?: return unauthorized(context)
    val dealId = context.parameters["id"] ?: return badRequest(context)
    val body = parseBody(context.receiveText())
    val status = optString(body, "status")
    if (status.isBlank()) return badRequest(context, "status_required")

    val existing = deals.get(dealId) ?: return notFound(context)
    // Permission is the deal owner or role AGENCY_LEAD or MODERATOR, so the deal is loaded first
    // and an unknown id answers 404 before any 403.
    if (existing.ownerUserId != user.id &&
        user.role !in setOf("AGENCY_LEAD", "MODERATOR")
    ) {
        return forbidden(context)
    }

    // A null result from setStatus is also answered as 404.
    val updated = deals.setStatus(dealId, status, optString(body, "note"))
        ?: return notFound(context)
    context.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
}
