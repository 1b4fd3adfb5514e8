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
    if (auth.user == null) return unauthorized(context)
    val photoId = context.parameters["photoId"] ?: return@setPhotoCover badRequest(context)
    val dto = photos.setCover(photoId) ?: return@setPhotoCover notFound(context)
    context.respondText(gsonApi.toJson(dto), ContentType.Application.Json)
}
