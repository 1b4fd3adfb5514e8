/*
 * Adds a reply to a ticket over POST: a signed-in user, the id path parameter and a non-blank body
 * field are required, and the updated ticket is sent back as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

fun Route.replyTicket(users: UserStore, tickets: TicketsStore) {
    post("/api/tickets/{id}/reply") {
        val ctx = call.authContext(users)
        val user = ctx.user ?: return@post call.unauthorized()
        val id = call.parameters["id"] ?: return@post call.badRequest()
        val body = parseBody(call.receiveText())
        val msg = body.optString("body")
        if (msg.isBlank()) return@post call.badRequest("body_required")
        // A null from reply means no ticket matched the id, so the answer is 404 and no JSON is
        // written.
        val updated = tickets.reply(id, TicketReply(user.name, msg)) ?: return@post call.notFound()
        call.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
    }
}
