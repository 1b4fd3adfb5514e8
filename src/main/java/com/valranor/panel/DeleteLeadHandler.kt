/*
 * Deletes one of the caller's leads by path id and answers with an empty JSON object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.deleteLead(users: UserStore, leads: LeadsStore) {
    val ctx = authContext(call, users)
    if (ctx.user == null) { unauthorized(call); return }
    val id = call.parameters["id"] ?: run { badRequest(call); return }
    // The caller's id goes to the store too; any false result is answered as not found, with no
    // separate forbidden reply.
    val ok = leads.delete(id, ctx.user.id)
    if (!ok) { notFound(call); return }
    call.respondText("{}", ContentType.Application.Json)
}
