/*
 * Sends a JSON content bundle chosen by the locale route parameter, building the resource path
 * from that value.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Serves the en/am content bundles (JSON); other locales get a not-found response. */
suspend fun PipelineContext<Unit, ApplicationCall>.localeContent() {
    val locale = call.parameters["locale"]
    // A missing parameter is handed to notFound, and return stops the handler before any path is
    // built.
    if (locale == null) {
        call.notFound()
        return
    }
    // Only exact en or am reach the path below; values such as fr, EN or en-US go to notFound.
    if (locale !in setOf("en", "am")) {
        call.notFound()
        return
    }
    call.respondText(
        classpathUtf8("panel/content/$locale.json"),
        ContentType.Application.Json,
    )
}
