package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Per-listing rental stats endpoint.
 * Combines the listing's reviews and average rating with its rental calendar
 * stats (rent count, total rented days, last rented date).
 */
suspend fun PipelineContext<Unit, ApplicationCall>.rentalStatsRoute(
    rentalReviews: RentalReviewsStore,
    rentalCalendar: RentalCalendarStore,
) {
    // A request without an id stops here with badRequest, before either store is queried.
    val id = context.parameters["id"] ?: return badRequest(context)
    val reviews = rentalReviews.forListing(id)
    val (count, totalDays, lastIso) = rentalCalendar.statsForListing(id)
    val payload = JsonObject().apply {
        add("reviews", gsonApi.toJsonTree(reviews))
        // "count" is the number of reviews, separate from "rentCount", which comes from the
        // calendar stats.
        addProperty("count", reviews.size)
        addProperty("avgRating", rentalReviews.avgRating(id))
        addProperty("rentCount", count)
        addProperty("totalDays", totalDays)
        addProperty("lastRentedIso", lastIso)
    }
    context.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
