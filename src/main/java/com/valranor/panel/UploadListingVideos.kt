/*
 * Takes a multipart upload of videos for one listing and replies with a JSON array of the saved
 * entries. The caller must be signed in. If the listing names an owner, only that owner or a staff
 * role may upload. Each file part is read up to a size cap, checked for a video type, and then
 * stored with the most recent caption seen so far.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Buffers the stream in memory but returns null as soon as the running total passes limit, so
 * oversized input is never read in full. A stream of exactly limit bytes is kept.
 */
private fun readAtMost(input: InputStream, limit: Long): ByteArray? {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    var total = 0L
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        total += n
        if (total > limit) return null
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}

suspend fun PipelineContext<Unit, ApplicationCall>.uploadListingVideos(
    users: UserStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
    videos: ListingVideosStore,
) {
    // Auth — владелец объявления или staff.
    val ctx = call.authContext(users)
    if (ctx.user == null) return call.unauthorized()
    val id = call.parameters["id"] ?: return badRequest(call)
    val listing = catalogById(listings, userListings)[id] ?: return notFound(call)
    val owner = listing.optString("ownerUserId")
    // A blank ownerUserId means no owner is recorded, so any signed-in user passes this check.
    if (owner.isNotBlank() && owner != ctx.user.id &&
        ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR", "DEVELOPER")
    ) return call.forbidden("not_owner")

    val multipart: MultiPartData = call.receiveMultipart()
    val saved = mutableListOf<ListingVideoDto>()
    var captionRu = ""
    multipart.forEachPart { part ->
        when (part) {
            is PartData.FormItem -> {
                // Parts are handled in arrival order, so a caption applies only to the files sent
                // after it.
                if (part.name == "captionRu") captionRu = part.value
            }
            is PartData.FileItem -> {
                val mime = part.contentType?.toString() ?: "video/mp4"
                val nameOrig = part.originalFileName ?: "video.mp4"
                val bytes = part.streamProvider().use { readAtMost(it, ListingVideosStore.MAX_BYTES) }
                val mimeNorm = mime.lowercase()
                // Не более 80 MiB на файл.
                val ok = bytes != null && bytes.isNotEmpty() && bytes.size <= ListingVideosStore.MAX_BYTES &&
                        (mimeNorm in ListingVideosStore.allowedMimes || mimeNorm.startsWith("video/"))
                if (bytes != null && ok) {
                    saved += videos.saveBytes(id, ctx.user.id, nameOrig, mime, bytes, captionRu)
                }
            }
            else -> Unit
        }
        // Every part is disposed after handling, so its resources are released before the next
        // part is read.
        part.dispose()
    }
    val arr = JsonArray().also {
        saved.forEach { v ->
            it.add(JsonObject().apply {
                addProperty("id", v.id)
                addProperty("url", "/api/listings/$id/videos/${v.storedName}")
                addProperty("mime", v.mime)
            })
        }
    }
    call.respondText(gsonApi.toJson(arr), ContentType.Application.Json)
}
