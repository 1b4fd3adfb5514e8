/*
 * Reorders a listing's photos to the id order sent in a JSON body, refusing a signed-in user who
 * moves someone else's photo unless their role exempts them, and returns the reordered photos.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.handlePhotoReorder(
    users: UserStore,
    photos: ListingPhotosStore,
) {
    val auth = authContext(call, users)
    val user = auth.user ?: return unauthorized(call)
    val id = call.parameters["id"] ?: return badRequest(call)
    val body = parseBody(call.receiveText())
    // A body without an ids field answers ids_required.
    val idsArr = body.getAsJsonArray("ids") ?: return badRequest(call, "ids_required")
    // Example: a body of {"ids":["b","a"]} gives ids [b, a], the order reorder receives.
    val ids = idsArr.mapNotNull { it.asString }
    // Every photo that is moved must be the user's own, unless the user is an agency lead or a
    // moderator.
    if (photos.forListing(id).any { it.id in ids && it.ownerUserId != user.id } &&
        user.role !in setOf("AGENCY_LEAD", "MODERATOR")
    ) return forbidden(call, "not_owner")
    val photosOut = photos.reorder(id, ids)
    call.respondText(gsonApi.toJson(photosOut), ContentType.Application.Json)
}
