/*
 * Exercises the saved-search endpoints over HTTP as signed-in users and checks the counts they
 * report. A saved search keeps seenSnapshot, a count set when it is created and set again when ids
 * are marked seen. The list reply compares it with matchesNow and shows only later matches in
 * newListingIds and newCount. Other users get 404 for another user's search.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SavedSearchesTest {
    @Test
    fun `a new saved search snapshots the listings its query matches`() = panelTest {
        val token = signIn(ANNA)
        val created = send(HttpMethod.Post, "/api/saved-searches", token, """{"name":"Центр","query":"Северный проспект"}""")
            .json().asJsonObject
        // One listing matched the query when the search was saved, and it counts as seen at once,
        // so the list below shows it in matchesNow but not in newCount.
        assertEquals(1, created["seenSnapshot"].asInt)
        val row = send(HttpMethod.Get, "/api/saved-searches", token).json().asJsonArray.single().asJsonObject
        assertEquals(1, row["matchesNow"].asInt)
        assertEquals(0, row["newCount"].asInt)
    }

    @Test
    fun `new matches show until marked seen, then delete`() = panelTest {
        val anna = signIn(ANNA)
        val id = send(HttpMethod.Post, "/api/saved-searches", anna, """{"name":"Аренда 2к","dealType":"RENT","rooms":2,"priceMax":200000}""")
            .json().asJsonObject["id"].asString
        val newId = ownListing(anna, """{"title":"Новая","dealType":"RENT","rooms":2,"priceAmd":180000}""")
        ownListing(anna, """{"title":"Дорогая","dealType":"RENT","rooms":2,"priceAmd":900000}""")
        val before = send(HttpMethod.Get, "/api/saved-searches", anna).json().asJsonArray.single().asJsonObject
        // Trace: newId at 180000 fits rooms 2 and priceMax 200000, while the 900000 listing does
        // not, so matchesNow is 2 and only newId is new; the other match is already counted as
        // seen.
        assertEquals(2 to listOf(newId), before["matchesNow"].asInt to before["newListingIds"].asJsonArray.map { it.asString })

        val seen = send(HttpMethod.Post, "/api/saved-searches/$id/mark-seen", anna, """{"ids":["lst-1008","$newId"]}""").json().asJsonObject
        assertEquals(2, seen["seenSnapshot"].asInt)
        assertEquals(0, send(HttpMethod.Get, "/api/saved-searches", anna).json().asJsonArray.single().asJsonObject["newCount"].asInt)

        // A search owned by someone else answers 404 for delete and mark-seen alike, even when the
        // body is empty.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Delete, "/api/saved-searches/$id", signIn(GARRY)).status)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Post, "/api/saved-searches/$id/mark-seen", signIn(GARRY), "{}").status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/saved-searches/$id", anna).status)
        assertEquals(0, send(HttpMethod.Get, "/api/saved-searches", anna).json().asJsonArray.size())
        assertEquals("name_required", send(HttpMethod.Post, "/api/saved-searches", anna, "{}").error())
    }

    @Test
    fun `an unreadable saved searches file is kept when a search is saved`() = keptWhenUnreadable("saved-searches.json") { anna ->
        send(HttpMethod.Post, "/api/saved-searches", anna, """{"name":"Центр"}""")
    }
}
