/*
 * Handles task creation: it rejects calls without an authenticated user, reads fields from the
 * request body, and requires title and dueAtIso, then stores a TaskDto owned by the caller and
 * responds with the stored result as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.createTask(
    users: UserStore,
    tasks: TasksStore,
) {
    val ctx = authContext(context, users)
    if (ctx.user == null) {
        unauthorized(context)
        return
    }
    val body = parseBody(context.receiveText())
    val title = optString(body, "title")
    if (title.isBlank()) {
        badRequest(context, "title_required")
        return
    }
    val dueAtIso = optString(body, "dueAtIso")
    if (dueAtIso.isBlank()) {
        badRequest(context, "dueAtIso_required")
        return
    }
    // A blank kind falls back to GENERIC.
    val kind = optString(body, "kind").ifBlank { "GENERIC" }
    // Blank link ids become null rather than empty strings, while note stays a string even when
    // empty.
    val dealId = optString(body, "dealId").takeIf { it.isNotBlank() }
    val listingId = optString(body, "listingId").takeIf { it.isNotBlank() }
    val leadId = optString(body, "leadId").takeIf { it.isNotBlank() }
    val note = optString(body, "note")
    // The owner comes from the authenticated user and is never read from the body.
    val input =
        TaskDto(
            ownerUserId = ctx.user.id,
            title = title,
            dueAtIso = dueAtIso,
            kind = kind,
            dealId = dealId,
            listingId = listingId,
            leadId = leadId,
            note = note,
        )
    val saved = tasks.add(input)
    context.respondText(gsonApi.toJson(saved), ContentType.Application.Json)
}
