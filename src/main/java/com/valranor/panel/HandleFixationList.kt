/*
 * Answers a request with the caller's fixations as JSON, looked up by the authenticated user's id.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Returns the user's fixations.
 * Auth required.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.handleFixationList(
    users: UserStore,
    fixations: FixationStore,
) {
    val auth = authContext(call, users)
    // A missing user ends the call with unauthorized before any store is read.
    val user = auth.user ?: return unauthorized(call)
    val items = fixations.listForUser(user.id)
    call.respondText(gsonApi.toJson(items), ContentType.Application.Json)
}
