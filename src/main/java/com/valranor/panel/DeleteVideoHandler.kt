/*
 * Deletes a listing video by path id after checking that the caller is signed in and is its owner
 * or holds an allowed role, then answers with an empty JSON object.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Deletes a listing video. Only the video's owner, an agency lead or a
 * moderator may delete it.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.deleteVideo(
    users: UserStore,
    videos: ListingVideosStore,
) {
    val auth = authContext(context, users)
    val user = auth.user ?: return unauthorized(context)
    val videoId = context.parameters["videoId"] ?: return badRequest(context)
    // The lookup comes before the role check, so any signed-in caller gets 404 for an unknown id.
    val row = videos.get(videoId) ?: return notFound(context)
    if (row.ownerUserId != user.id && user.role !in setOf("AGENCY_LEAD", "MODERATOR")) {
        return forbidden(context, "not_owner")
    }
    val removed = videos.delete(videoId)
    // A false result from delete is also answered as not found.
    if (!removed) return notFound(context)
    context.respondText("{}", ContentType.Application.Json)
}
