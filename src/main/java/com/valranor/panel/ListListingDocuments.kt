/*
 * Lists a listing's documents as a JSON array by turning each record from forListing into a Gson
 * object and serializing the array with gsonApi. Each object carries a url built from the same id
 * and stored name that the download handler reads from its path parameters.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.listListingDocuments(documents: ListingDocumentsStore) {
    val id = call.parameters["id"] ?: return badRequest(call)
    val list = documents.forListing(id).map {
        JsonObject().apply {
            addProperty("id", it.id)
            // The url uses the path id, not the record's own id, plus storedName, which is the key
            // bytesOf looks files up by.
            addProperty("url", "/api/listings/$id/documents/${it.storedName}")
            addProperty("mime", it.mime)
            addProperty("titleRu", it.titleRu)
            addProperty("kind", it.kind)
            addProperty("originalName", it.originalName)
            addProperty("sortOrder", it.sortOrder)
            addProperty("sizeBytes", it.sizeBytes)
            addProperty("uploadedAtIso", it.uploadedAtIso)
        }
    }
    // When forListing returns no records, the response is an empty array "[]" rather than an
    // error.
    val arr = JsonArray().also { a -> list.forEach { a.add(it) } }
    call.respondText(gsonApi.toJson(arr), ContentType.Application.Json)
}
