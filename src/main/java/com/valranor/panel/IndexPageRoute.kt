/*
 * Sends the text that classpathUtf8 returns for a fixed resource path, labelled as HTML so the
 * browser renders it as a page.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Serves the operator panel page (HTML). */
suspend fun PipelineContext<Unit, ApplicationCall>.indexPage() {
    call.respondText(classpathUtf8("panel/index.html"), ContentType.Text.Html)
}
