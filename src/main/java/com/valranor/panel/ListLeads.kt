/*
 * Returns the leads that LeadsStore lists for the signed-in caller's id, serialized to JSON with
 * gsonApi.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.listLeads(
    users: UserStore,
    leads: LeadsStore,
) {
    val ctx = authContext(context, users)
    // A request with no resolved user stops here with unauthorized.
    val caller = ctx.user ?: return unauthorized(context)
    context.respondText(gsonApi.toJson(leads.listForUser(caller.id)), ContentType.Application.Json)
}
