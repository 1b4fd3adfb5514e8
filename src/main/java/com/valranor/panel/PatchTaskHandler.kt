/*
 * Sets a task's status for the signed-in caller. The route id and the body's status field go to
 * the task store, and the task it returns is serialised as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

class PatchTaskHandler(
    private val users: UserStore,
    private val tasks: TasksStore
) {
    suspend operator fun invoke(ctx: PipelineContext<Unit, ApplicationCall>, _body: Unit) {
        val call = ctx.call
        val state = authContext(call, users)
        val me = state.user ?: return unauthorized(call)

        val id = call.parameters["id"] ?: return badRequest(call)
        val body = parseBody(call.receiveText())
        // A blank status, such as whitespace only, is rejected with status_required before the
        // store is called.
        val status = body.optString("status").takeIf { it.isNotBlank() }
            ?: return badRequest(call, "status_required")
        // A null result from setStatus ends as not found.
        val updated = tasks.setStatus(id, me.id, status) ?: return notFound(call)
        call.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
    }
}
