/*
 * Fetches panel/preview.js through classpathUtf8 on each invocation and sends it as a JavaScript
 * response.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class ServePreviewJs {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val js = classpathUtf8("panel/preview.js")
        // The JavaScript type lets the preview page load this body as a script.
        pipeline.call.respondText(js, ContentType.Application.JavaScript)
    }
}
