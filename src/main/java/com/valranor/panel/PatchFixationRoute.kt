/*
 * Changes the status of the fixation named by the route id after checking who is calling, and when
 * a fixation is confirmed it also creates a deal for the fixation's owner. The body must carry a
 * non-blank status; statusReason is read alongside it. The fixation's owner, an AGENCY_LEAD or a
 * MODERATOR may change a fixation, but only the latter two may confirm it. The updated fixation is
 * returned as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.patchFixation(
    users: UserStore, fixations: FixationStore, deals: DealStore,
) {
    val user = authContext(call, users).user ?: return call.unauthorized()
    val id = call.parameters["id"] ?: return call.badRequest()
    val body = parseBody(call.receiveText())
    // A blank status is rejected with status_required before the store is consulted.
    val status = optString(body, "status").takeIf { it.isNotBlank() }
        ?: return call.badRequest("status_required")
    val statusReason = optString(body, "statusReason")

    val existing = fixations.get(id) ?: return call.notFound()
    val canReview = user.role in setOf("AGENCY_LEAD", "MODERATOR")
    if (existing.ownerUserId != user.id && !canReview) {
        return call.forbidden()
    }
    // An owner without a review role may set any status except CONFIRMED.
    if (status == "CONFIRMED" && !canReview) {
        return call.forbidden()
    }
    // updateStatus can also return null, which is answered as not found as well.
    val updated = fixations.updateStatus(id, status, statusReason) ?: return call.notFound()

    // Подтверждённая фиксация автоматически становится сделкой в статусе FIXED.
    if (status == "CONFIRMED") {
        // Duplicates are found by scanning the owner's deals for this fixation id, so a repeated
        // confirmation finds the earlier deal and adds none.
        val alreadyHasDeal = deals.listForUser(existing.ownerUserId)
            .any { it.fixationId == existing.id }
        if (!alreadyHasDeal) {
            // The deal belongs to the fixation owner, not the confirming reviewer; its timeline
            // is newest first, as DealStore.setStatus keeps it, and ends at fixation creation.
            deals.add(
                DealDto(
                    ownerUserId = existing.ownerUserId,
                    fixationId = existing.id,
                    listingId = existing.listingId,
                    listingTitle = existing.listingTitle,
                    leadName = existing.leadName,
                    leadPhone = existing.leadPhone,
                    status = "FIXED",
                    timeline = mutableListOf(
                        DealTimelineEntry("FIXED", updated.updatedAtIso, "Фиксация подтверждена"),
                        DealTimelineEntry("INTEREST", existing.createdAtIso, "Создано из фиксации"),
                    ),
                )
            )
        }
    }

    call.respondText(gsonApi.toJson(updated), ContentType.Application.Json)
}
