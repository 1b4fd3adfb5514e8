/*
 * Covers listing documents and videos over HTTP: multipart upload with form fields, listing,
 * serving the stored file with its content type, and deletion. It also checks who may upload or
 * delete, and the listing flags hasDocuments and hasVideo. Uploads that are empty, too large or of
 * the wrong type are dropped without failing the request.
 */
package com.valranor.panel

import io.ktor.client.request.get
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocumentsVideosTest {
    @Test
    fun `documents - upload with kind and title per file, list, file, delete`() = panelTest {
        val token = signIn(ANNA)
        // The zip is dropped, so two of the three files are saved. titleRu and kind go only to the
        // first file. The second takes its file name without the extension and the GENERAL kind.
        // "plan" is stored as PLAN.
        val saved = upload("/api/listings/lst-1002/documents", token,
            listOf("plan.pdf" to "application/pdf", "deed.pdf" to "application/pdf", "x.zip" to "application/zip"),
            fields = mapOf("titleRu" to "Планировка", "kind" to "plan")).json().asJsonArray
        assertEquals(2, saved.size())
        // An empty file and a file one byte over ListingDocumentsStore.MAX_BYTES both save
        // nothing. The call still answers with an empty array.
        for (bytes in listOf(ByteArray(0), ByteArray(ListingDocumentsStore.MAX_BYTES.toInt() + 1)))
            assertEquals(0, upload("/api/listings/lst-1002/documents", token, listOf("e.pdf" to "application/pdf"), bytes = bytes).json().asJsonArray.size())
        val docs = send(HttpMethod.Get, "/api/listings/lst-1002/documents").json().asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("Планировка" to "PLAN", "deed" to "GENERAL"), docs.map { it["titleRu"].asString to it["kind"].asString })
        val file = client.get(docs[0]["url"].asString)
        assertEquals(ContentType.Application.Pdf, file.contentType())
        // The served body is the bytes that were uploaded: the four bytes "data", the default
        // upload content.
        assertEquals("data", String(file.readBytes()))
        assertEquals(true, send(HttpMethod.Get, "/api/listings/lst-1002").json().asJsonObject["hasDocuments"].asBoolean)

        val id = docs[0]["id"].asString
        // The developer account gets not_owner here, while another signed-in user may delete. A
        // second delete of the same id gives 404.
        assertEquals("not_owner", send(HttpMethod.Delete, "/api/listings/lst-1002/documents/$id", signIn(DMITRY)).error())
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/listings/lst-1002/documents/$id", signIn(LUSINE)).status)
        assertEquals(1, send(HttpMethod.Get, "/api/listings/lst-1002/documents").json().asJsonArray.size())
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Delete, "/api/listings/lst-1002/documents/$id", token).status)
    }

    @Test
    fun `documents and videos of an own listing - only its owner or the staff roles upload`() = panelTest {
        val id = ownListing(signIn(ANNA))
        val dmitry = signIn(DMITRY)
        val agent = signIn("+37477000000")
        // A plain agent gets not_owner for both kinds of upload on another user's listing, while
        // the developer account may upload documents.
        assertEquals("not_owner", upload("/api/listings/$id/videos", agent, listOf("v.mp4" to "video/mp4")).error())
        assertEquals("not_owner", upload("/api/listings/$id/documents", agent, listOf("d.pdf" to "application/pdf")).error())
        assertEquals(1, upload("/api/listings/$id/documents", dmitry, listOf("d.pdf" to "application/pdf")).json().asJsonArray.size())
    }

    @Test
    fun `videos - upload with caption, list, file, delete`() = panelTest {
        val token = signIn(ANNA)
        // The png is dropped from the video upload, so only one file is saved, with the caption.
        val saved = upload("/api/listings/lst-1003/videos", token, listOf("tour.mp4" to "video/mp4", "a.png" to "image/png"),
            fields = mapOf("captionRu" to "Видеотур")).json().asJsonArray
        assertEquals(1, saved.size())
        val v = send(HttpMethod.Get, "/api/listings/lst-1003/videos").json().asJsonArray.single().asJsonObject
        assertEquals("Видеотур", v["captionRu"].asString)
        // sizeBytes equals the four bytes that were uploaded.
        assertEquals(4L, v["sizeBytes"].asLong)
        assertEquals(ContentType.Video.MP4, client.get(v["url"].asString).contentType())
        // The hasVideo filter now returns only this listing.
        assertEquals(true, send(HttpMethod.Get, "/api/listings?hasVideo=1").json().asJsonArray.single().asJsonObject["hasVideo"].asBoolean)

        val id = v["id"].asString
        assertEquals("not_owner", send(HttpMethod.Delete, "/api/listings/lst-1003/videos/$id", signIn(DMITRY)).error())
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/listings/lst-1003/videos/$id", token).status)
        assertEquals(0, send(HttpMethod.Get, "/api/listings/lst-1003/videos").json().asJsonArray.size())
    }

    @Test
    fun `unreadable documents and videos files are kept when a file is uploaded`() {
        // Each store file gets its own run, so one unreadable file does not affect the check of
        // the other.
        keptWhenUnreadable("listing-documents.json") { upload("/api/listings/lst-1002/documents", it, listOf("d.pdf" to "application/pdf")) }
        keptWhenUnreadable("listing-videos.json") { upload("/api/listings/lst-1002/videos", it, listOf("v.mp4" to "video/mp4")) }
    }
}
