package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Creates a fixation of a lead on a listing for the signed-in user.
 *
 * Answers 401 without a user, 400 when listingId, leadName or leadPhone is blank,
 * 409 with the existing fixation when the same phone is already fixed on the listing,
 * and otherwise the saved fixation as JSON.
 */
@SuppressWarnings("LongParameterList", "ReturnCount")
suspend fun PipelineContext<Unit, ApplicationCall>.createFixation(
    users: UserStore,
    fixations: FixationStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val ctx = authContext(call, users)
    if (ctx.user == null) { unauthorized(call); return }
    // The body is read only after the user check, so a 401 never depends on the body.
    val body = parseBody(call.receiveText())
    val listingId = optString(body, "listingId")
    val leadName = optString(body, "leadName")
    val leadPhone = optString(body, "leadPhone")
    // Whitespace-only values count as blank; leadEmail and note are optional and go in unchecked.
    if (listingId.isBlank() || leadName.isBlank() || leadPhone.isBlank()) {
        badRequest(call, "listingId_leadName_leadPhone_required"); return
    }
    // Only the listing and phone are passed, not the signed-in user, so a matching fixation blocks
    // the request whoever made it.
    val duplicate = fixations.findDuplicate(listingId, leadPhone)
    if (duplicate != null) {
        val errBody = JsonObject().apply {
            addProperty("error", "duplicate")
            add("existing", gsonApi.toJsonTree(duplicate))
        }
        call.respondText(gsonApi.toJson(errBody), ContentType.Application.Json, HttpStatusCode.Conflict)
        return
    }
    // Title of the listing, empty when the listing is not in the catalog.
    val listing = catalogById(listings, userListings)[listingId]
    val listingTitle = listing?.let { optString(it, "title") }.orEmpty()
    val saved = fixations.add(
        FixationDto(
            ownerUserId = ctx.user.id,
            listingId = listingId,
            listingTitle = listingTitle,
            leadName = leadName,
            leadPhone = leadPhone,
            leadEmail = optString(body, "leadEmail"),
            note = optString(body, "note"),
        ),
    )
    // Sends what the store returned from add, not the DTO built above.
    call.respondText(gsonApi.toJson(saved), ContentType.Application.Json)
}
