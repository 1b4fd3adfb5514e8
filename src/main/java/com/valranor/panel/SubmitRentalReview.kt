/*
 * Adds a review to a rental listing for the signed-in user. Checks run in order: authentication,
 * the id path parameter, the listing lookup, then a dealType of RENT. Only after these is the body
 * read. The review built from it is saved by the store, and the saved form is sent back as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.submitRentalReview(
    users: UserStore,
    rentalReviews: RentalReviewsStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val user = call.authContext(users).user
    if (user == null) return call.unauthorized()
    val id = call.parameters["id"] ?: return call.badRequest()
    // The lookup map comes from catalogById over both the dataset and the user listings, and an
    // unknown id answers not found.
    val listing = catalogById(listings, userListings)[id] ?: return call.notFound()
    if (optString(listing, "dealType") != "RENT") return call.badRequest("not_rent_listing")
    val body = parseBody(call.receiveText())
    // A missing or JSON-null rating defaults to 5; either way it must then lie in 1..5. A rating
    // that is not a number reads as 0, so it is refused as invalid_rating too.
    val rating = if (body.has("rating") && !body["rating"].isJsonNull) {
        runCatching { body["rating"].asInt }.getOrDefault(0)
    } else 5
    if (rating !in 1..5) return call.badRequest("invalid_rating")
    // A blank authorName falls back to the account's name.
    val authorName = optString(body, "authorName").ifBlank { user.name }
    val comment = optString(body, "comment")
    val stayFrom = optString(body, "stayFromIso")
    val stayTo = optString(body, "stayToIso")
    val review = RentalReviewDto(
        listingId = id,
        authorUserId = user.id,
        authorName = authorName,
        rating = rating,
        comment = comment,
        stayFromIso = stayFrom,
        stayToIso = stayTo,
    )
    val saved = rentalReviews.add(review)
    call.respondText(gsonApi.toJson(saved), ContentType.Application.Json)
}
