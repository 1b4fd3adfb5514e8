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

/** Serves the login page script (JS). */
suspend fun PipelineContext<Unit, ApplicationCall>.loginJs() {
    call.respondText(classpathUtf8("panel/login.js"), ContentType.Application.JavaScript)
}
