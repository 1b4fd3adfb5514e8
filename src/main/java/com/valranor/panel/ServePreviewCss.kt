/*
 * Fetches panel/preview.css through classpathUtf8 on each invocation and returns it as a CSS
 * stylesheet.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class ServePreviewCss {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val css = classpathUtf8("panel/preview.css")
        // Stylesheet links expect this CSS type; another type may leave the page unstyled.
        pipeline.call.respondText(css, ContentType.Text.CSS)
    }
}
