/*
 * Fetches panel/share.css through classpathUtf8 on each invocation and returns it as a CSS
 * stylesheet.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class ServeShareCss {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val css = classpathUtf8("panel/share.css")
        // The CSS type is needed for browsers to apply the body as a stylesheet.
        pipeline.call.respondText(css, ContentType.Text.CSS)
    }
}
