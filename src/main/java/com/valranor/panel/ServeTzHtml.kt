/*
 * Fetches panel/tz.html through classpathUtf8 on each invocation and answers the call with it as
 * an HTML page.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class ServeTzHtml {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val html = classpathUtf8("panel/tz.html")
        // Marking the body as HTML makes browsers render it instead of showing plain text.
        pipeline.call.respondText(html, ContentType.Text.Html)
    }
}
