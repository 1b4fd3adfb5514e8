package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Returns the full [NewsDto] list as JSON. No authentication is checked here.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.getNews(news: NewsStore) {
    // An empty store yields an empty JSON array rather than an error.
    call.respondText(gsonApi.toJson(news.all()), ContentType.Application.Json)
}
