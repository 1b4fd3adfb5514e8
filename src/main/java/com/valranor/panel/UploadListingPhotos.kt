/*
 * Accepts a multipart photo upload for one listing and replies with a JSON array of the saved
 * photos. The caller is authenticated, the listing is looked up in the catalog from catalogById,
 * and ownership is checked before the body is read; each part then goes to handleUploadPart with
 * the type set, size cap and saved list, and the response is built from whatever that list holds
 * afterwards.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.uploadListingPhotos(
    users: UserStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
    photos: ListingPhotosStore,
) {
    val ctx = call.authContext(users)
    if (ctx.user == null) { call.unauthorized(); return }
    val id = call.parameters["id"] ?: run { call.badRequest(); return }

    // The listing must exist in the combined catalog
    val catalog = catalogById(listings, userListings)
    val listing = catalog[id] ?: run { call.notFound(); return }
    // As for videos: a blank owner skips the check; otherwise the owner or staff only.
    val owner = listing.optString("ownerUserId")
    if (owner.isNotBlank() && owner != ctx.user.id &&
        ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")
    ) { call.forbidden("not_owner"); return }

    val multipart = call.receiveMultipart()

    val saved = mutableListOf<ListingPhotoDto>()
    // 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MiB limit handed to handleUploadPart.
    val maxBytes = 8 * 1024 * 1024L
    val allowedTypes = setOf("image/jpeg", "image/png", "image/webp", "image/gif", "image/heic")

    multipart.forEachPart { part -> handleUploadPart(part, allowedTypes, maxBytes, saved, photos, id, ctx) }

    val responseList = JsonArray()
    saved.forEach { p ->
        responseList.add(JsonObject().apply {
            addProperty("id", p.id)
            // URLs point at the route's listing id and the stored name, not the photo id.
            addProperty("url", "/api/listings/${id}/photos/${p.storedName}")
            addProperty("isCover", p.isCover)
        })
    }
    call.respondText(gsonApi.toJson(responseList), ContentType.Application.Json)
}
