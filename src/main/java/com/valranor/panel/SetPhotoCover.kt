/*
 * Ktor handler that lets a signed-in caller mark one listing photo as the cover and returns the
 * updated record as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.setPhotoCover(
    users: UserStore,
    photos: ListingPhotosStore
) {
    val auth = authContext(context, users)
    // No signed-in user means 401, before the photoId parameter is even read.
    if (auth.user == null) return unauthorized(context)
    val photoId = context.parameters["photoId"] ?: return badRequest(context)
    // The same rights as for deleting the photo.
    val photo = photos.get(photoId) ?: return notFound(context)
    // Only the photo's owner or an AGENCY_LEAD or MODERATOR may proceed; anyone else gets 403
    // "not_owner".
    if (photo.ownerUserId != auth.user.id && auth.user.role !in setOf("AGENCY_LEAD", "MODERATOR")) return forbidden(context, "not_owner")
    // A null from setCover is also answered with 404.
    val dto = photos.setCover(photoId) ?: return notFound(context)
    context.respondText(gsonApi.toJson(dto), ContentType.Application.Json)
}
