/*
 * Returns the signed-in caller's tickets as JSON, serialised with gsonApi.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

class ListTicketsHandler(
    private val users: UserStore,
    private val tickets: TicketsStore
) {
    suspend operator fun invoke(ctx: PipelineContext<Unit, ApplicationCall>, _body: Unit) {
        val call = ctx.call
        val state = authContext(call, users)
        // Without a resolved user the request ends as unauthorized before the ticket store is
        // queried.
        val me = state.user ?: return unauthorized(call)

        val list = tickets.listForUser(me.id)
        call.respondText(gsonApi.toJson(list), ContentType.Application.Json)
    }
}
