/*
 * Serves the classpath resource panel/share.js, read as UTF-8 text, with a JavaScript content
 * type.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.shareJsRoute() {
    call.respondText(
        classpathUtf8("panel/share.js"),
        ContentType.Application.JavaScript,
    )
}
