/*
 * Stores one multipart file upload as a listing's plan document and hands the saved record back
 * through a shared reference.
 */
package com.valranor.panel

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider
import kotlin.jvm.internal.Ref

internal suspend inline fun PartData.saveDocumentPart(
    savedDoc: Ref.ObjectRef<ListingDocumentDto?>,
    documents: ListingDocumentsStore,
    id: String,
    ctx: AuthContext,
) {
    if (this is PartData.FileItem) {
        val mime = contentType?.toString() ?: "image/jpeg"
        val nameOrig = originalFileName ?: "plan"
        val bytes = streamProvider().use { it.readBytes() }
        // empty uploads and files over 16 MiB are skipped
        if (bytes.isNotEmpty() && bytes.size <= ListingDocumentsStore.MAX_BYTES) {
            // ctx.user must be non-null here or this throws; savedDoc keeps its previous value
            // when the file is skipped.
            savedDoc.element = documents.saveBytes(id, ctx.user!!.id, nameOrig, mime, bytes, "\u041e\u0431\u0449\u0438\u0439 \u043f\u043b\u0430\u043d", "PLAN_COMMON")
        }
    }
    // Every part is disposed, including non-file parts that are otherwise ignored.
    dispose()
}
