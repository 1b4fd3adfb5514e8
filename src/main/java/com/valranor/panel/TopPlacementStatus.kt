/*
 * Reports whether a listing's top placement is live. With no stored placement it answers only
 * isInTop false; otherwise it parses both stored until-timestamps and returns two flags along with
 * the placement.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.time.LocalDateTime

suspend fun PipelineContext<Unit, ApplicationCall>.topPlacementStatus(topPlacements: TopPlacementStore) {
    val id = context.parameters["id"] ?: run {
        call.badRequest()
        return
    }
    val placement = topPlacements.get(id)
    if (placement == null) {
        call.respondText("""{"isInTop":false}""", ContentType.Application.Json)
        return
    }
    val now = LocalDateTime.now()
    // A timestamp that is absent or fails to parse becomes null, so its flag is false and the
    // request does not fail. For example, inTopUntil 10:00 with now at 09:30 gives isInTop true.
    val inTopUntil = runCatching { LocalDateTime.parse(placement.inTopUntilIso) }.getOrNull()
    val cooldownUntil = runCatching { LocalDateTime.parse(placement.cooldownUntilIso) }.getOrNull()
    val payload = JsonObject().apply {
        addProperty("isInTop", inTopUntil != null && inTopUntil.isAfter(now))
        addProperty("cooldownActive", cooldownUntil != null && cooldownUntil.isAfter(now))
        add("placement", gsonApi.toJsonTree(placement))
    }
    call.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
