/*
 * Changes a ticket's status over PATCH: once the caller resolves to a user and both the id and a
 * non-blank status field are present, the status is set along with the user's id, and the updated
 * ticket is sent back as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.patch

fun Route.updateTicketStatus(users: UserStore, tickets: TicketsStore) {
    patch("/api/tickets/{id}/status") {
        val ctx = call.authContext(users)
        val user = ctx.user ?: return@patch call.unauthorized()
        val id = call.parameters["id"] ?: return@patch call.badRequest()
        val body = parseBody(call.receiveText())
        val st = body.optString("status")
        if (st.isBlank()) return@patch call.badRequest("status_required")
        // Any non-blank status text reaches setStatus unchanged, and a null result is answered
        // with 404.
        val updated = tickets.setStatus(id, user.id, st) ?: return@patch call.notFound()
        call.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
    }
}
