/*
 * Lists the authenticated caller's tasks as JSON, or replies unauthorized when no user is
 * resolved.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.listTasks(
    users: UserStore,
    tasks: TasksStore,
) {
    val ctx = authContext(context, users)
    if (ctx.user == null) {
        unauthorized(context)
        return
    }
    // Only the auth context chooses the user id, and no request input affects it.
    val items = tasks.listForUser(ctx.user.id)
    context.respondText(gsonApi.toJson(items), ContentType.Application.Json)
}
