/*
 * Tests listing photos: upload, the photo list and its cover, the files served back, reordering,
 * cover changes, deletes and who may change photos. Uploads go through upload with its default
 * bytes, so a stored file can be compared with "data". The built-in listings here take photos from
 * a signed-in user, while an own listing refuses other agents. Every change shows up in the photo
 * list as well as in the listing detail and list.
 */
package com.valranor.panel

import io.ktor.client.request.get
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PhotosTest {
    @Test
    fun `deleted photos of a built-in listing leave its detail`() = panelTest {
        val token = signIn(ANNA)
        // Two files of two image types make two photo records, returned as a JSON array.
        val up = upload("/api/listings/lst-1002/photos", token, listOf("a.png" to "image/png", "b.jpg" to "image/jpeg")).json().asJsonArray
        assertEquals(2, up.size())
        val detail = send(HttpMethod.Get, "/api/listings/lst-1002").json().asJsonObject
        assertEquals(2, detail["photos"].asJsonArray.size())
        // coverUrl points at the stored file of the first upload, which is served as PNG with
        // exactly the bytes upload sent.
        val file = client.get(detail["coverUrl"].asString)
        assertEquals(ContentType.Image.PNG, file.contentType())
        assertEquals("data", String(file.readBytes()))

        up.forEach { send(HttpMethod.Delete, "/api/listings/lst-1002/photos/${it.asJsonObject["id"].asString}", token) }
        assertEquals(0, send(HttpMethod.Get, "/api/listings/lst-1002/photos").json().asJsonArray.size())
        val after = send(HttpMethod.Get, "/api/listings/lst-1002").json().asJsonObject
        assertEquals(0, after["photos"].asJsonArray.size())
        // With no photos left, the detail drops coverUrl entirely instead of sending null, and no
        // listing in the general list has one either.
        assertFalse(after.has("coverUrl"))
        assertTrue(send(HttpMethod.Get, "/api/listings").json().asJsonArray.none { it.asJsonObject.has("coverUrl") })
    }

    @Test
    fun `cover, order and the cover moving on delete`() = panelTest {
        val token = signIn(ANNA)
        val ids = upload("/api/listings/lst-1003/photos", token, listOf("1.png" to "image/png", "2.png" to "image/png", "3.png" to "image/png"))
            .json().asJsonArray.map { it.asJsonObject["id"].asString }
        suspend fun list() = send(HttpMethod.Get, "/api/listings/lst-1003/photos")
        suspend fun order() = list().json().asJsonArray.map { it.asJsonObject["id"].asString to it.asJsonObject["isCover"].asBoolean }
        // With no order call, the photos keep upload order and the first upload is the cover.
        assertEquals(listOf(ids[0] to true, ids[1] to false, ids[2] to false), order())

        send(HttpMethod.Put, "/api/listings/lst-1003/photos/order", token, """{"ids":["${ids[2]}","${ids[1]}","${ids[0]}"]}""")
        send(HttpMethod.Post, "/api/listings/lst-1003/photos/${ids[1]}/cover", token)
        // After the reorder the list is ids[2], ids[1], ids[0]. Making ids[1] the cover moves it
        // to the front while the other two keep their order, giving ids[1], ids[2], ids[0].
        assertEquals(listOf(ids[1] to true, ids[2] to false, ids[0] to false), order())

        send(HttpMethod.Delete, "/api/listings/lst-1003/photos/${ids[1]}", token)
        // Deleting the cover leaves exactly one cover among the two remaining photos, so the flag
        // moves rather than disappears.
        assertEquals(1, order().count { it.second })
        // A second delete of the same id answers 404.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Delete, "/api/listings/lst-1003/photos/${ids[1]}", token).status)
        assertEquals("ids_required", send(HttpMethod.Put, "/api/listings/lst-1003/photos/order", token, "{}").error())
    }

    @Test
    fun `photo upload skips other types and needs a user and a known listing`() = panelTest {
        val token = signIn(ANNA)
        // The PDF part is left out, so the reply is an empty array rather than an error.
        assertEquals(0, upload("/api/listings/lst-1003/photos", token, listOf("a.pdf" to "application/pdf")).json().asJsonArray.size())
        // An unknown listing answers 404 even for a valid image.
        assertEquals(HttpStatusCode.NotFound, upload("/api/listings/none/photos", token, listOf("a.png" to "image/png")).status)
        // Without a token the upload is refused with 401 before any body is needed.
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Post, "/api/listings/lst-1003/photos").status)
        // A file name the store never wrote answers 404.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/listings/lst-1003/photos/none.png").status)
    }

    @Test
    fun `another agent may not add, order, cover or delete the photos of an own listing`() = panelTest {
        val anna = signIn(ANNA)
        val id = ownListing(anna)
        val photo = upload("/api/listings/$id/photos", anna, listOf("a.png" to "image/png")).json().asJsonArray.single().asJsonObject["id"].asString
        // This account is not one of the constants; it only needs to be someone other than the
        // owner.
        val other = signIn("+37499000001")
        assertEquals("not_owner", upload("/api/listings/$id/photos", other, listOf("b.png" to "image/png")).error())
        assertEquals("not_owner", send(HttpMethod.Put, "/api/listings/$id/photos/order", other, """{"ids":["$photo"]}""").error())
        assertEquals("not_owner", send(HttpMethod.Post, "/api/listings/$id/photos/$photo/cover", other).error())
        assertEquals("not_owner", send(HttpMethod.Delete, "/api/listings/$id/photos/$photo", other).error())
        // LUSINE may delete the photo where the other agent got not_owner.
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/listings/$id/photos/$photo", signIn(LUSINE)).status)
    }

    /**
     * A valid image to a built-in listing, so the parse error of listing-photos.json is what fails
     * the upload.
     */
    @Test
    fun `an unreadable photos file is kept when a photo is uploaded`() = keptWhenUnreadable("listing-photos.json") { anna ->
        upload("/api/listings/lst-1003/photos", anna, listOf("a.png" to "image/png"))
    }
}
