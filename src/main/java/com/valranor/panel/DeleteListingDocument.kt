/*
 * Deletes one listing document by docId, answering 401 without a user, 400 without docId and 404
 * for an unknown document; success returns an empty JSON object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * DELETE /api/listings/{id}/documents/{docId}.
 * Auth: the document's owner, AGENCY_LEAD or MODERATOR.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.deleteListingDocument(
    users: UserStore,
    documents: ListingDocumentsStore,
) {
    val ctx = call.authContext(users)
    val u = ctx.user ?: return unauthorized(call)
    val docId = call.parameters["docId"] ?: return badRequest(call)
    val doc = documents.get(docId) ?: return notFound(call)
    // Owners pass whatever their role; anyone else needs AGENCY_LEAD or MODERATOR.
    if (doc.ownerUserId != u.id && u.role !in setOf("AGENCY_LEAD", "MODERATOR")) {
        return forbidden(call, "not_owner")
    }
    // A false result from the store also yields 404.
    if (!documents.delete(docId)) return notFound(call)
    call.respondText("{}", ContentType.Application.Json)
}
