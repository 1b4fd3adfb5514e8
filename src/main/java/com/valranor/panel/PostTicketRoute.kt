package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Creates a new support ticket owned by the authenticated caller. Body must include
 * `subject`; `body` is optional and `category` defaults to `"GENERAL"` when blank.
 * `userId` is taken from the session, not from the client. Returns the stored ticket as JSON.
 *
 * Errors: `subject_required` when the subject is blank; unauthorized without a user.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.postTicket(
    users: UserStore,
    tickets: TicketsStore,
) {
    val ctx = authContext(call, users)
    // The session check runs before the body is read, so a request without a user never has its
    // body parsed.
    val user = ctx.user ?: return unauthorized(call)
    val body = parseBody(call.receiveText())
    val subject = body.optString("subject")
    // A whitespace-only subject counts as blank, and a valid subject is stored untrimmed.
    if (subject.isBlank()) return badRequest(call, "subject_required")
    val dto = tickets.add(
        TicketDto(
            ownerUserId = user.id,
            subject = subject,
            body = body.optString("body"),
            category = body.optString("category").ifBlank { "GENERAL" },
        )
    )
    // Serializes the value returned by add rather than the one built above.
    call.respondText(gsonApi.toJson(dto), ContentType.Application.Json)
}
