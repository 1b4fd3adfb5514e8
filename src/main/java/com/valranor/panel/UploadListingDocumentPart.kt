/*
 * Handles one part of a multipart document upload, with state shared across calls through the refs
 * and the saved list. Form fields titleRu and kind are stored in the refs. A file part is read,
 * checked, and saved with whatever title and kind were seen earlier. Parts must therefore arrive
 * with the fields before the file for those values to apply to it.
 */
package com.valranor.panel

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider
import kotlin.jvm.internal.Ref

suspend fun uploadListingDocumentPart(
    part: PartData,
    titleRu: Ref.ObjectRef<String?>,
    kind: Ref.ObjectRef<String?>,
    saved: MutableList<ListingDocumentDto>,
    documents: ListingDocumentsStore,
    id: String,
    ctx: AuthContext
) {
    when (part) {
        is PartData.FormItem -> {
            when (part.name) {
                "titleRu" -> titleRu.element = part.value
                "kind" -> kind.element = part.value
            }
        }
        is PartData.FileItem -> {
            val mime = part.contentType?.toString() ?: "application/octet-stream"
            val original = part.originalFileName ?: "document"
            // The whole stream is read into memory before the size check, so MAX_BYTES is applied
            // only after the data is buffered.
            val bytes = part.streamProvider().use { it.readBytes() }
            // Empty files and files over MAX_BYTES are dropped without any error. The type passes
            // if its lowercased value is in allowedMimes or starts with "application/pdf" or
            // "image/".
            val ok = bytes.isNotEmpty() && bytes.size <= ListingDocumentsStore.MAX_BYTES &&
                (mime.lowercase() in ListingDocumentsStore.allowedMimes ||
                    mime.lowercase().startsWith("application/pdf") ||
                    mime.lowercase().startsWith("image/"))
            if (ok) {
                saved.add(
                    documents.saveBytes(id, ctx.user!!.id, original, mime, bytes, titleRu.element.orEmpty(), kind.element.orEmpty())
                )
            }
        }
        else -> Unit
    }
    // Runs for every part, including ignored fields and rejected files, after that part has been
    // handled.
    part.dispose()
}
