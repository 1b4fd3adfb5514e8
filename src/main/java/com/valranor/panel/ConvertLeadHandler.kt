/*
 * Converts one of the caller's leads into a fixation. After authentication, the lead is loaded by
 * its path id and must belong to the caller and carry a listing. A matching fixation is reused, or
 * a new one is built from the lead's fields; either way it is returned as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.convertLead(users: UserStore, leads: LeadsStore, fixations: FixationStore) {
    val ctx = authContext(call, users)
    if (ctx.user == null) { unauthorized(call); return }
    val id = call.parameters["id"] ?: run { badRequest(call); return }
    val lead = leads.get(id)
    if (lead == null) { notFound(call); return }
    if (lead.ownerUserId != ctx.user.id) { forbidden(call); return }
    if (lead.listingId.isBlank()) {
        badRequest(call, "lead_without_listing")
        return
    }
    // Reuse an existing fixation for the same listing and phone instead of creating a duplicate
    val existing = fixations.findDuplicate(lead.listingId, lead.phone)
    val fix = existing ?: fixations.add(FixationDto(
        ownerUserId = ctx.user.id,
        listingId = lead.listingId,
        listingTitle = lead.listingTitle,
        leadName = lead.name,
        leadPhone = lead.phone,
        leadEmail = lead.email,
        note = lead.message,
    ))
    // Runs after the fixation is resolved so the lead stores the id of whichever fixation is
    // returned, reused or new.
    leads.setStatus(id, "CONVERTED", fix.id)
    call.respondText(gsonApi.toJson(fix), ContentType.Application.Json)
}
