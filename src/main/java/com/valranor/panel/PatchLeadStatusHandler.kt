/*
 * Sets the status of one of the caller's leads from the status field of a JSON body and returns
 * the updated lead as JSON. It applies the same authentication and ownership checks as the other
 * lead handlers.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.patchLeadStatus(users: UserStore, leads: LeadsStore) {
    val ctx = authContext(call, users)
    if (ctx.user == null) { unauthorized(call); return }
    val id = call.parameters["id"] ?: run { badRequest(call); return }
    val lead = leads.get(id)
    if (lead == null) { notFound(call); return }
    if (lead.ownerUserId != ctx.user.id) { forbidden(call); return }
    val body = parseBody(call.receiveText())
    val status = body.optString("status")
    if (status.isBlank()) { badRequest(call, "status_required"); return }
    // A null from the store becomes not found; unlike conversion, no fixation id is passed here.
    leads.setStatus(id, status)?.let { call.respondText(gsonApi.toJson(it), ContentType.Application.Json) }
        ?: notFound(call)
}
