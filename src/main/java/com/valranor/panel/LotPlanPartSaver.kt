/*
 * Turns one multipart part at a time into a stored listing document tagged PLAN_LOT, titled with
 * the lot id. Skipped parts leave any earlier result in place.
 */
package com.valranor.panel

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider

/** Stores an uploaded plan of a single lot as a listing document; the last saved one is kept in [savedDoc]. */
class LotPlanPartSaver(
    private val lotId: String,
    private val documents: ListingDocumentsStore,
    private val id: String,
    private val ctx: AuthContext,
) {
    var savedDoc: ListingDocumentDto? = null

    suspend operator fun invoke(part: PartData) {
        if (part is PartData.FileItem) {
            // Missing metadata gets defaults: no content type becomes image/jpeg, and no file name
            // becomes "plan-" plus the lot id, so lot 12 gives plan-12.
            val mime = part.contentType?.toString() ?: "image/jpeg"
            val name = part.originalFileName ?: "plan-$lotId"
            val bytes = part.streamProvider().use { it.readBytes() }
            // Empty files and files over MAX_BYTES are dropped without an error, and savedDoc
            // stays as it was.
            if (bytes.isNotEmpty() && bytes.size <= ListingDocumentsStore.MAX_BYTES) {
                savedDoc = documents.saveBytes(
                    id,
                    ctx.user!!.id,
                    name,
                    mime,
                    bytes,
                    "План квартиры $lotId",
                    "PLAN_LOT",
                )
            }
        }
        // Every part is disposed, including non-file parts and skipped files.
        part.dispose()
    }
}
