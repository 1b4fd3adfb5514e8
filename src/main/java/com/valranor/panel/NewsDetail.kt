/*
 * Serves one news item as JSON. A missing id path parameter gives bad request, and an id the store
 * lacks gives not found; otherwise the item is serialized with gsonApi.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.newsDetail(news: NewsStore) {
    val id = context.parameters["id"] ?: run {
        call.badRequest()
        return
    }
    val item = news.get(id) ?: run {
        call.notFound()
        return
    }
    call.respondText(gsonApi.toJson(item), ContentType.Application.Json)
}
