/*
 * Lists every collection as JSON for callers that authContext resolves to a user, with no per-user
 * filtering.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.getCollections(users: UserStore, collections: CollectionStore) {
    val ctx = authContext(call, users)
    // Without a user the call ends here, so collections.list() is never reached.
    if (ctx.user == null) {
        unauthorized(call)
        return
    }
    call.respondText(gsonApi.toJson(collections.list()), ContentType.Application.Json)
}
