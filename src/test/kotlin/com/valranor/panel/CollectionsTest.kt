/*
 * Exercises client collections over HTTP: creating, filling and deleting them, and rendering one
 * as plain text. It also shares a collection by public token with view analytics, and checks
 * per-user favorites. The last two tests pass keptWhenUnreadable a file name and an action that
 * writes through the store backed by that file.
 */
package com.valranor.panel

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CollectionsTest {
    @Test
    fun `collections - create, list, add and remove a listing, delete`() = panelTest {
        val anna = signIn(ANNA)
        // A name of only spaces counts as empty, and the next name is stored trimmed.
        assertEquals("empty_name", send(HttpMethod.Post, "/api/collections", anna, """{"name":"  "}""").error())
        val id = send(HttpMethod.Post, "/api/collections", anna, """{"name":" Для Карена "}""").json().asJsonObject["id"].asString
        // Adding the same listing twice keeps one copy, and ids stay in the order they were first
        // added.
        repeat(2) { send(HttpMethod.Post, "/api/collections/$id/listings", anna, """{"listingId":"lst-1001"}""") }
        send(HttpMethod.Post, "/api/collections/$id/listings", anna, """{"listingId":"lst-1003"}""")
        val listed = send(HttpMethod.Get, "/api/collections", anna).json().asJsonArray.single().asJsonObject
        assertEquals("Для Карена", listed["name"].asString)
        assertEquals(listOf("lst-1001", "lst-1003"), listed["listingIds"].asJsonArray.map { it.asString })
        // Removing a listing answers with the updated collection.
        val removed = send(HttpMethod.Delete, "/api/collections/$id/listings/lst-1001", anna).json().asJsonObject
        assertEquals(listOf("lst-1003"), removed["listingIds"].asJsonArray.map { it.asString })
        assertEquals("listingId_required", send(HttpMethod.Post, "/api/collections/$id/listings", anna, "{}").error())
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/collections/$id", anna).status)
        // A second delete of the same collection gives 404.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Delete, "/api/collections/$id", anna).status)
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Get, "/api/collections").status)
    }

    @Test
    fun `collection as text names each listing, rent per month, unknown ids marked`() = panelTest {
        val anna = signIn(ANNA)
        val id = send(HttpMethod.Post, "/api/collections", anna, """{"name":"Аренда"}""").json().asJsonObject["id"].asString
        send(HttpMethod.Post, "/api/collections/$id/listings", anna, """{"listingId":"lst-1003"}""")
        send(HttpMethod.Post, "/api/collections/$id/listings", anna, """{"listingId":"gone"}""")
        // The text is built without a token. Each listing gets a numbered title line and an
        // indented line with city, price and id. Rent carries "/мес", and an id missing from the
        // catalog is marked instead of dropped.
        val text = send(HttpMethod.Post, "/api/collections/$id/share-text").json().asJsonObject["text"].asString
        assertTrue(text.startsWith("Подборка: Аренда\n"))
        assertTrue(text.contains("1. 1-комнатная квартира в аренду у метро Барекамутюн\n   Ереван · 280000 AMD/мес · lst-1003"))
        assertTrue(text.contains("2. [нет в каталоге] gone"))
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Post, "/api/collections/none/share-text").status)
    }

    @Test
    fun `share link - one token, public view counts views, analytics, revoke`() = panelTest {
        val anna = signIn(ANNA)
        val id = send(HttpMethod.Post, "/api/collections", anna, """{"name":"Клиенту"}""").json().asJsonObject["id"].asString
        send(HttpMethod.Post, "/api/collections/$id/listings", anna, """{"listingId":"lst-1001"}""")
        val link = send(HttpMethod.Post, "/api/collections/$id/share-link", anna).json().asJsonObject
        val token = link["token"].asString
        assertTrue(link["url"].asString.endsWith("/share?token=$token"))
        // Asking again returns the same token, so a collection has one live link at a time.
        assertEquals(token, send(HttpMethod.Post, "/api/collections/$id/share-link", anna).json().asJsonObject["token"].asString)

        // The public view needs no token and returns full listings, not just ids.
        val view = send(HttpMethod.Get, "/api/public/collections/$token").json().asJsonObject
        assertEquals("Клиенту", view["name"].asString)
        assertEquals("lst-1001", view["listings"].asJsonArray.single().asJsonObject["id"].asString)
        client.get("/api/public/collections/$token") { header("User-Agent", "other") }
        client.get("/api/public/collections/$token") { header("User-Agent", "other") }
        val stats = send(HttpMethod.Get, "/api/collections/$id/analytics", anna).json().asJsonObject
        // There is one view from send and two with User-Agent "other". That gives 3 in total and 2
        // unique, because the two "other" requests count once between them.
        assertEquals(3L to 2, stats["views"].asLong to stats["uniqueViews"].asInt)
        // Every view of the collection counts for each listing in it, so the single listing also
        // has 3.
        assertEquals(3L, stats["perListing"].asJsonArray.single().asJsonObject["views"].asLong)

        send(HttpMethod.Post, "/api/collections/$id/revoke-share", anna)
        // Revoking ends the public link at once, and the analytics then report an empty token.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Get, "/api/public/collections/$token").status)
        assertEquals("", send(HttpMethod.Get, "/api/collections/$id/analytics", anna).json().asJsonObject["token"].asString)
    }

    @Test
    fun `favorites - toggle on and off, list with the listing`() = panelTest {
        val anna = signIn(ANNA)
        // toggle answers added true on the first call and false on the second. Favorites are kept
        // per user, so another user sees none.
        assertEquals(true, send(HttpMethod.Post, "/api/favorites/toggle", anna, """{"listingId":"lst-1004"}""").json().asJsonObject["added"].asBoolean)
        val favs = send(HttpMethod.Get, "/api/favorites", anna).json().asJsonArray
        assertEquals("Дом с садом в Цахкадзоре", favs.single().asJsonObject["title"].asString)
        assertEquals(0, send(HttpMethod.Get, "/api/favorites", signIn(GARRY)).json().asJsonArray.size())
        assertEquals(false, send(HttpMethod.Post, "/api/favorites/toggle", anna, """{"listingId":"lst-1004"}""").json().asJsonObject["added"].asBoolean)
        assertEquals(0, send(HttpMethod.Get, "/api/favorites", anna).json().asJsonArray.size())
        // A body without listingId is refused.
        assertEquals("listingId_required", send(HttpMethod.Post, "/api/favorites/toggle", anna, "{}").error())
    }

    @Test
    fun `an unreadable shares file is kept when a link is issued`() = keptWhenUnreadable("collection-shares.json") { anna ->
        val id = send(HttpMethod.Post, "/api/collections", anna, """{"name":"Клиенту"}""").json().asJsonObject["id"].asString
        send(HttpMethod.Post, "/api/collections/$id/share-link", anna)
    }

    @Test
    fun `an unreadable favorites file is kept when a favorite is toggled`() = keptWhenUnreadable("favorites.json") { anna ->
        send(HttpMethod.Post, "/api/favorites/toggle", anna, """{"listingId":"lst-1004"}""")
    }
}
