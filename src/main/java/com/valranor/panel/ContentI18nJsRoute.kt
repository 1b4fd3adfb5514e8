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

/** Serves the content i18n script (JS). */
suspend fun PipelineContext<Unit, ApplicationCall>.contentI18nJs() {
    call.respondText(classpathUtf8("panel/content-i18n.js"), ContentType.Application.JavaScript)
}
