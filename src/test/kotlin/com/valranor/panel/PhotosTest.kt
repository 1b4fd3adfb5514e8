package com.valranor.panel

import io.ktor.client.request.get
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PhotosTest {
    @Test
    fun `deleted photos of a built-in listing leave its detail`() = panelTest {
        val token = signIn(ANNA)
        val up = upload("/api/listings/lst-1002/photos", token, listOf("a.png" to "image/png", "b.jpg" to "image/jpeg")).json().asJsonArray
        assertEquals(2, up.size())
        val detail = send(HttpMethod.Get, "/api/listings/lst-1002").json().asJsonObject
        assertEquals(2, detail["photos"].asJsonArray.size())
        assertEquals(HttpStatusCode.OK, client.get(detail["coverUrl"].asString).status)

        up.forEach { send(HttpMethod.Delete, "/api/listings/lst-1002/photos/${it.asJsonObject["id"].asString}", token) }
        assertEquals(0, send(HttpMethod.Get, "/api/listings/lst-1002/photos").json().asJsonArray.size())
        val after = send(HttpMethod.Get, "/api/listings/lst-1002").json().asJsonObject
        assertEquals(0, after["photos"].asJsonArray.size())
        assertFalse(after.has("coverUrl"))
        assertTrue(send(HttpMethod.Get, "/api/listings").json().asJsonArray.none { it.asJsonObject.has("coverUrl") })
    }
}
