/*
 * Answers a geocoding query from the trimmed q parameter. A blank query is refused with
 * q_required, a lookup with no result returns found false, and a hit is sent as a JSON object with
 * coordinates and display name.
 */
package com.valranor.panel

import com.google.gson.JsonObject

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/** Location lookup (geocoding). */
suspend fun PipelineContext<Unit, ApplicationCall>.geocodeSearch(geocode: GeocodeService) {
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    if (q.isBlank()) return call.badRequest("q_required")
    val res = geocode.lookup(q)
    if (res == null) {
        call.respondText("{\"found\":false}", ContentType.Application.Json)
        return
    }
    val payload = JsonObject().apply {
        addProperty("found", true)
        addProperty("lat", res.lat)
        // The result's lon field is published under the key lng.
        addProperty("lng", res.lon)
        addProperty("displayName", res.displayName)
    }
    call.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
