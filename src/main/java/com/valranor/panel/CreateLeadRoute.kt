/*
 * Handles a hand-entered lead for the signed-in user. It reads a JSON body, requires a non-blank
 * name and phone, and looks up the listing title when a listingId is given. It then stores the
 * lead through LeadsStore and responds with the stored record as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * POST — a lead entered by hand.
 * Source default = MANUAL, channel default = CALL. Owner = the signed-in user.
 *
 * Body: { name, phone, email?, listingId?, message?, source?, channel? }. Without name or phone -> 400.
 * Returns the created LeadDto.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.createLead(
    users: UserStore,
    leads: LeadsStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = authContext(call, users)
    // Callers without a user get the unauthorized response before the body is read.
    val user = ctx.user ?: return unauthorized(call)
    val body = parseBody(call.receiveText())

    val name = body.optString("name")
    // Name is checked before phone, so a body missing both answers name_required.
    if (name.isBlank()) return badRequest(call, "name_required")
    val phone = body.optString("phone")
    if (phone.isBlank()) return badRequest(call, "phone_required")

    val listingId = body.optString("listingId")
    val listingTitle = if (!listingId.isBlank()) {
        // An unknown listingId still creates the lead: the id is kept as sent and the title is
        // empty.
        catalogById(listings, userListings)[listingId]?.optString("title") ?: ""
    } else {
        ""
    }

    val dto = leads.add(
        LeadDto(
            ownerUserId = user.id,
            listingId = listingId,
            listingTitle = listingTitle,
            name = name,
            phone = phone,
            email = body.optString("email"),
            source = body.optString("source").ifBlank { "MANUAL" },
            channel = body.optString("channel").ifBlank { "CALL" },
            message = body.optString("message"),
        ),
    )
    // Serializes the value returned by leads.add, not the dto built above.
    call.respondText(gsonApi.toJson(dto), ContentType.Application.Json)
}
