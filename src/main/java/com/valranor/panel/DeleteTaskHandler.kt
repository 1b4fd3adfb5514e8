/*
 * Deletes one task for the signed-in caller. The caller is resolved through authContext, the task
 * id comes from the route parameters, and both are passed to the task store. A successful delete
 * returns an empty JSON object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

class DeleteTaskHandler(
    private val users: UserStore,
    private val tasks: TasksStore
) {
    suspend operator fun invoke(ctx: PipelineContext<Unit, ApplicationCall>, _body: Unit) {
        val call = ctx.call
        val state = authContext(call, users)
        val me = state.user ?: return unauthorized(call)

        val id = call.parameters["id"] ?: return badRequest(call)
        val removed = tasks.delete(id, me.id)
        // A false result from delete becomes a not-found response, with no further distinction
        // made here.
        if (!removed) return notFound(call)
        call.respondText("{}", ContentType.Application.Json)
    }
}
