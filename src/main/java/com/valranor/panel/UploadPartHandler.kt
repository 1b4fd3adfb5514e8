/*
 * Saves one multipart file part and adds it to the caller's list when its type is allowed and its
 * size fits.
 */
package com.valranor.panel

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider

suspend fun handleUploadPart(
    part: PartData,
    allowed: Set<String>,
    maxSize: Long,
    saved: MutableList<ListingPhotoDto>,
    photos: ListingPhotosStore,
    id: String,
    ctx: AuthContext,
) {
    if (part is PartData.FileItem) {
        val mime = part.contentType?.toString() ?: "image/jpeg"
        val origName = part.originalFileName ?: "photo.jpg"
        // Rejected types are disposed unread; a part without a type counts as image/jpeg.
        if (mime.lowercase() !in allowed) {
            part.dispose(); return
        }
        val bytes = part.streamProvider().use { it.readBytes() }
        // Empty files and files over maxSize are skipped without an error.
        if (bytes.size in 1..maxSize) {
            saved += photos.saveBytes(id, ctx.user!!.id, origName, mime, bytes)
        }
    }
    part.dispose()
}
