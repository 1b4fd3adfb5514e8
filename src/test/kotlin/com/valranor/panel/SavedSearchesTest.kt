package com.valranor.panel

import io.ktor.http.HttpMethod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SavedSearchesTest {
    @Test
    fun `a new saved search snapshots the listings its query matches`() = panelTest {
        val token = signIn(ANNA)
        val created = send(HttpMethod.Post, "/api/saved-searches", token, """{"name":"Центр","query":"Северный проспект"}""")
            .json().asJsonObject
        assertEquals(1, created["seenSnapshot"].asInt)
        val row = send(HttpMethod.Get, "/api/saved-searches", token).json().asJsonArray.single().asJsonObject
        assertEquals(1, row["matchesNow"].asInt)
        assertEquals(0, row["newCount"].asInt)
    }
}
