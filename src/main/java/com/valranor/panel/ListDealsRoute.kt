/*
 * Serves the deal list: resolves the caller through authContext and answers with that user's deals
 * as JSON, or unauthorized when no user resolves.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.listDeals(
    users: UserStore, deals: DealStore,
) {
    val user = authContext(call, users).user ?: return call.unauthorized()
    call.respondText(gsonApi.toJson(deals.listForUser(user.id)), ContentType.Application.Json)
}
