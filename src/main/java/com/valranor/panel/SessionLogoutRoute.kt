/*
 * Logs out by revoking the session of a non-blank bearer token. The reply is always an empty JSON
 * object, even with no token.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend inline fun PipelineContext<Unit, ApplicationCall>.sessionLogoutRoute(users: UserStore) {
    bearerToken(context)?.takeIf { it.isNotBlank() }?.let(users::revokeSession)
    context.respondText("{}", ContentType.Application.Json)
}
