/*
 * Removes one listing photo: authenticates the caller, reads photoId from the route, loads the
 * photo for the permission check, deletes it and replies with an empty JSON object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.deleteListingPhoto(
    users: UserStore,
    photos: ListingPhotosStore,
) {
    val ctx = call.authContext(users)
    if (ctx.user == null) { call.unauthorized(); return }
    val photoId = call.parameters["photoId"] ?: run { call.badRequest(); return }
    // Only the photo's uploader, an agency lead or a moderator may delete it, as for videos.
    val photo = photos.get(photoId) ?: run { call.notFound(); return }
    if (photo.ownerUserId != ctx.user.id && ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR")) { call.forbidden("not_owner"); return }

    // A false result from delete also answers not found, as a missing photo does at lookup.
    if (photos.delete(photoId)) {
        call.respondText("{}", ContentType.Application.Json)
    } else {
        call.notFound()
    }
}
