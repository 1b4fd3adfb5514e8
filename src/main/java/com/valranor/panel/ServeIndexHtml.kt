/*
 * Fetches panel/index.html through classpathUtf8 on each invocation and answers the call with it
 * as an HTML page.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class ServeIndexHtml {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val html = classpathUtf8("panel/index.html")
        // The HTML type makes browsers render the text rather than show it raw.
        pipeline.call.respondText(html, ContentType.Text.Html)
    }
}
