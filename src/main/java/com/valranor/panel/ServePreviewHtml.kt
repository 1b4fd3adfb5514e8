/*
 * Fetches panel/preview.html through classpathUtf8 on each invocation and answers the call with it
 * as HTML.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class ServePreviewHtml {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val html = classpathUtf8("panel/preview.html")
        // The whole string becomes the body, marked as HTML so it renders as a page.
        pipeline.call.respondText(html, ContentType.Text.Html)
    }
}
