/*
 * Creates a collection from the name field of a JSON body for an authenticated caller, answering
 * with the created DTO or a bad request.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.postCollection(users: UserStore, collections: CollectionStore) {
    val ctx = authContext(call, users)
    // Auth is checked before the body is read, so bodies from callers without a user are never
    // parsed.
    if (ctx.user == null) {
        unauthorized(call)
        return
    }
    val jo = parseBody(call.receiveText())
    val dto = collections.create(optString(jo, "name"))
    if (dto != null) {
        call.respondText(gsonApi.toJson(dto), ContentType.Application.Json)
    } else {
        badRequest(call, "empty_name")
    }
}
