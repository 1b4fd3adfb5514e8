/*
 * Sends the text that classpathUtf8 returns for a fixed resource path, labelled as CSS so the
 * browser applies it as styles.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Serves the panel styles (CSS). */
suspend fun PipelineContext<Unit, ApplicationCall>.stylesCss() {
    call.respondText(classpathUtf8("panel/styles.css"), ContentType.Text.CSS)
}
