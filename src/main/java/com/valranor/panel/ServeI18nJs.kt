/*
 * Fetches panel/i18n.js through classpathUtf8 on each invocation and returns it to the caller as
 * JavaScript.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class ServeI18nJs {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val js = classpathUtf8("panel/i18n.js")
        // Without a JavaScript content type, script tags may refuse the body.
        pipeline.call.respondText(js, ContentType.Application.JavaScript)
    }
}
