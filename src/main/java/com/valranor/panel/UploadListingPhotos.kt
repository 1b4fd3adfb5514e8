package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.util.UUID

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
    if (catalog[id] == null) { call.notFound(); return }

    val multipart = call.receiveMultipart()

    val saved = mutableListOf<ListingPhotoDto>()
    val maxBytes = 8 * 1024 * 1024L
    val allowedTypes = setOf("image/jpeg", "image/png", "image/webp", "image/gif", "image/heic")

    multipart.forEachPart { part ->
        when (part) {
            is PartData.FileItem -> {
                val ct = part.contentType ?: return@forEachPart
                val ext = when (ct.match(ContentType.Image.JPEG)) {
                    true -> "jpg"
                    else -> when (ct.match(ContentType.Image.PNG)) {
                        true -> "png"
                        else -> when (ct.match(ContentType.Image.Any)) {
                            true -> ct.contentSubtype
                            else -> null
                        }
                    }
                } ?: return@forEachPart
                if (ct.toString() !in allowedTypes && ext !in setOf("jpg", "jpeg", "png", "webp", "gif")) return@forEachPart

                // Read one byte past the limit so oversized uploads can be detected
                val bytes = part.streamProvider().use { input ->
                    input.readNBytes((maxBytes + 1).toInt())
                }
                if (bytes.isEmpty() || bytes.size > maxBytes) return@forEachPart

                val storedName = UUID.randomUUID().toString().replace("-", "") + "." + ext
                if (photos.savePhoto(id, storedName, bytes, ctx.user.id)) {
                    val photoId = photos.loadPhotos(id).firstOrNull { it.storedName == storedName }?.id
                    if (photoId != null) {
                        saved.add(ListingPhotoDto(id = photoId, storedName = storedName, isCover = false))
                    }
                }
            }
            else -> Unit
        }
    }

    val responseList = JsonArray()
    saved.forEach { p ->
        responseList.add(JsonObject().apply {
            addProperty("id", p.id)
            addProperty("url", "/api/listings/${id}/photos/${p.storedName}")
            addProperty("isCover", p.isCover)
        })
    }
    call.respondText(gsonApi.toJson(responseList), ContentType.Application.Json)
}
