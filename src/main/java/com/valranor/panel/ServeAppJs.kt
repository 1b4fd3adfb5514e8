/*
 * Fetches panel/app.js through classpathUtf8 on each invocation and sends it as the call's
 * JavaScript response.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class ServeAppJs {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val js = classpathUtf8("panel/app.js")
        // The explicit JavaScript type lets browsers load this body as a script.
        pipeline.call.respondText(js, ContentType.Application.JavaScript)
    }
}
