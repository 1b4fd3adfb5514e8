/*
 * Returns the stored chess board JSON for the listing in the id path parameter as-is, without any
 * sign-in check, or not found when none is stored.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.getChessBoard(chess: ChessBoardStore) {
    val id = call.parameters["id"] ?: run {
        call.badRequest()
        return
    }
    val raw = chess.rawByListingId(id)
    if (raw == null) {
        call.notFound()
        return
    }
    call.respondText(raw, ContentType.Application.Json)
}
