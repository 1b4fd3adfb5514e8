/*
 * Applies a partial JSON update to an existing user listing after the same sign-in and ownership
 * checks used for deletion. Each top-level field of the body overwrites the stored field, except
 * the owner. The id is then restored from the path, and coordinates may be filled in by geocoding.
 * The saved listing is returned enriched with its videos, documents, placements and photos.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.patchListing(
    users: UserStore,
    userListings: UserListingsStore,
    application: Application,
    geocode: GeocodeService,
    videos: ListingVideosStore,
    documents: ListingDocumentsStore,
    topPlacements: TopPlacementStore,
    photos: ListingPhotosStore
) {
    val ctx = call.authContext(users)
    if (ctx.user == null) {
        call.unauthorized()
        return
    }
    val id = call.parameters["id"] ?: run {
        call.badRequest()
        return
    }
    // Only ids with the owner- prefix can be edited; any other listing is refused as read-only
    // before it is looked up.
    if (!id.startsWith("owner-")) {
        call.forbidden("read_only_listing")
        return
    }
    val existing = userListings.readAll().find { it.optString("id") == id }
    if (existing == null) {
        call.notFound()
        return
    }
    // A listing with an owner may only be edited by that owner, an agency lead or a moderator.
    if (existing.optString("ownerUserId").isNotBlank() && existing.optString("ownerUserId") != ctx.user.id) {
        if (ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR")) {
            call.forbidden("not_owner")
            return
        }
    }
    val raw = call.receiveText()
    val patch = parseBody(raw)
    for ((k, v) in patch.entrySet()) {
        // The owner is kept: a patch may not reassign the listing.
        if (k != "ownerUserId") existing.add(k, v)
    }
    // This is set again after merging, so a patch carrying its own id cannot change which record
    // is saved.
    existing.addProperty("id", id)
    maybeFillCoords(application, geocode, existing)
    val saved = userListings.add(existing)
    call.respondText(
        gsonApi.toJson(enrichWithMedia(videos, documents, topPlacements, application, photos, saved)),
        ContentType.Application.Json
    )
}
