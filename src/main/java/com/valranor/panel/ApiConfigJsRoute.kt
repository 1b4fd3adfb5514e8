/*
 * Sends the text that classpathUtf8 returns for a fixed resource path, labelled as JavaScript so
 * the browser runs it as script.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Serves the API config script (JS). */
suspend fun PipelineContext<Unit, ApplicationCall>.apiConfigJs() {
    call.respondText(classpathUtf8("panel/api-config.js"), ContentType.Application.JavaScript)
}
