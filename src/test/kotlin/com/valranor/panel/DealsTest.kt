package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DealsTest {
    @Test
    fun `a confirmed fixation becomes one deal whose timeline stays newest first`() = panelTest {
        val anna = signIn(ANNA)
        val garry = signIn(GARRY)
        val fix = send(HttpMethod.Post, "/api/fixations", anna, """{"listingId":"lst-1002","leadName":"Карен","leadPhone":"+37499111111"}""")
            .json().asJsonObject
        val dup = send(HttpMethod.Post, "/api/fixations", anna, """{"listingId":"lst-1002","leadName":"Карен","leadPhone":"+374 99 111111"}""")
        assertEquals(HttpStatusCode.Conflict, dup.status)
        val id = fix["id"].asString
        assertEquals(HttpStatusCode.Forbidden, send(HttpMethod.Patch, "/api/fixations/$id", anna, """{"status":"CONFIRMED"}""").status)
        repeat(2) { send(HttpMethod.Patch, "/api/fixations/$id", garry, """{"status":"CONFIRMED"}""") }

        val deal = send(HttpMethod.Get, "/api/deals", anna).json().asJsonArray.single().asJsonObject
        assertEquals("FIXED", deal["status"].asString)
        val dealId = deal["id"].asString
        send(HttpMethod.Patch, "/api/deals/$dealId/status", anna, """{"status":"VIEWING"}""")
        val updated = send(HttpMethod.Patch, "/api/deals/$dealId/status", anna, """{"status":"DEPOSIT"}""").json().asJsonObject
        val order = updated["timeline"].asJsonArray.map { it.asJsonObject["status"].asString }
        assertEquals(listOf("DEPOSIT", "VIEWING", "FIXED", "INTEREST"), order)
    }
}
