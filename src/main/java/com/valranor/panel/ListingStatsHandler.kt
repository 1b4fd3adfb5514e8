/*
 * Answers with a JSON summary of one listing's rental calendar: its id, the stored ranges, and a
 * stats object of rent count, total days and last rented date from the RentalCalendarStore.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.listingStats(rentalCalendar: RentalCalendarStore) {
    // A missing id path parameter answers with bad request and stops before the store is read.
    val id = call.parameters["id"] ?: return call.badRequest()
    val cal = rentalCalendar.get(id)
    // The destructuring goes by position, so the three components map in order to rentCount,
    // totalDays and lastRentedIso.
    val (n, days, last) = rentalCalendar.statsForListing(id)
    val body =
        JsonObject().apply {
            addProperty("listingId", id)
            add("ranges", gsonApi.toJsonTree(cal.ranges))
            add(
                "stats",
                JsonObject().apply {
                    addProperty("rentCount", n)
                    addProperty("totalDays", days)
                    addProperty("lastRentedIso", last)
                },
            )
        }
    call.respondText(gsonApi.toJson(body), ContentType.Application.Json)
}
