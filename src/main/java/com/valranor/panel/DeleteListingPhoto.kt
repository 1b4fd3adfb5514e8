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

    if (photos.delete(photoId)) {
        call.respondText("{}", ContentType.Application.Json)
    } else {
        call.notFound()
    }
}
