/*
 * Follows leads through fixations and deals over HTTP. An agent fixes a lead on a listing and
 * another user confirms it. Confirmation opens one deal, whose status changes are kept in a
 * timeline, newest first. Interest deals are opened directly. The tests also check duplicate
 * fixations, required fields, who may change a status, and unreadable store files.
 */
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
        // The reply carries the listing's title along with the fixation.
        val fix = send(HttpMethod.Post, "/api/fixations", anna, """{"listingId":"lst-1002","leadName":"Карен","leadPhone":"+37499111111"}""")
            .json().asJsonObject
        assertEquals("3-комнатная квартира на Северном проспекте", fix["listingTitle"].asString)
        // Another agent fixing the same lead on the same listing gets a conflict even though the
        // phone has spaces, so phones are compared in one form. The 409 body names the existing
        // fixation.
        val dup = send(HttpMethod.Post, "/api/fixations", signIn(LUSINE), """{"listingId":"lst-1002","leadName":"Карен","leadPhone":"+374 99 111111"}""")
        assertEquals(HttpStatusCode.Conflict, dup.status)
        assertEquals(fix["id"].asString, dup.json().asJsonObject["existing"].asJsonObject["id"].asString)
        val id = fix["id"].asString
        // The agent who made the fixation may not confirm it.
        assertEquals(HttpStatusCode.Forbidden, send(HttpMethod.Patch, "/api/fixations/$id", anna, """{"status":"CONFIRMED"}""").status)
        // Confirming twice still leaves a single deal below, so a repeated confirmation opens no
        // second deal.
        repeat(2) { send(HttpMethod.Patch, "/api/fixations/$id", garry, """{"status":"CONFIRMED","statusReason":"ок"}""") }
        val listed = send(HttpMethod.Get, "/api/fixations", anna).json().asJsonArray.single().asJsonObject
        assertEquals("CONFIRMED" to "ок", listed["status"].asString to listed["statusReason"].asString)

        // The deal opened by confirmation starts at FIXED and is visible to the agent who fixed
        // the lead.
        val deal = send(HttpMethod.Get, "/api/deals", anna).json().asJsonArray.single().asJsonObject
        assertEquals("FIXED", deal["status"].asString)
        val dealId = deal["id"].asString
        send(HttpMethod.Patch, "/api/deals/$dealId/status", anna, """{"status":"VIEWING"}""")
        val updated = send(HttpMethod.Patch, "/api/deals/$dealId/status", anna, """{"status":"DEPOSIT"}""").json().asJsonObject
        val order = updated["timeline"].asJsonArray.map { it.asJsonObject["status"].asString }
        // The order is newest first: the two manual changes come before FIXED, and INTEREST is the
        // oldest entry.
        assertEquals(listOf("DEPOSIT", "VIEWING", "FIXED", "INTEREST"), order)
    }

    @Test
    fun `fixation rules - required fields, owner may change but not confirm, a rejected lead can be fixed again`() = panelTest {
        val anna = signIn(ANNA)
        // A missing leadPhone gives one error code that names all three required fields.
        assertEquals("listingId_leadName_leadPhone_required", send(HttpMethod.Post, "/api/fixations", anna, """{"listingId":"lst-1002","leadName":"X"}""").error())
        val id = send(HttpMethod.Post, "/api/fixations", anna, """{"listingId":"lst-1002","leadName":"X","leadPhone":"+1"}""").json().asJsonObject["id"].asString
        // Another user may not reject the fixation, and an empty body is refused before any
        // change.
        assertEquals(HttpStatusCode.Forbidden, send(HttpMethod.Patch, "/api/fixations/$id", signIn(DMITRY), """{"status":"REJECTED"}""").status)
        assertEquals("status_required", send(HttpMethod.Patch, "/api/fixations/$id", anna, "{}").error())
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Patch, "/api/fixations/$id", anna, """{"status":"REJECTED"}""").status)
        // Once a fixation is rejected, the same lead on the same listing can be fixed again
        // without a conflict.
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/fixations", anna, """{"listingId":"lst-1002","leadName":"X","leadPhone":"+1"}""").status)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Patch, "/api/fixations/none", anna, """{"status":"REJECTED"}""").status)
        // Nothing was confirmed here, so no deal exists.
        assertEquals(0, send(HttpMethod.Get, "/api/deals", anna).json().asJsonArray.size())
    }

    @Test
    fun `interest deal - create, list, status by owner or lead only`() = panelTest {
        val anna = signIn(ANNA)
        assertEquals("listingId_required", send(HttpMethod.Post, "/api/deals", anna, """{"note":"x"}""").error())
        // A deal opened directly starts at INTEREST, and its note becomes the first timeline
        // entry.
        val deal = send(HttpMethod.Post, "/api/deals", anna, """{"listingId":"lst-1003","leadName":"Ани","note":"звонок"}""").json().asJsonObject
        assertEquals("INTEREST", deal["status"].asString)
        assertEquals("звонок", deal["timeline"].asJsonArray.single().asJsonObject["note"].asString)
        assertEquals(listOf(deal["id"].asString), send(HttpMethod.Get, "/api/deals", anna).json().asJsonArray.map { it.asJsonObject["id"].asString })
        // This other user sees no deals in the list, yet may change this deal's status below.
        assertEquals(0, send(HttpMethod.Get, "/api/deals", signIn(GARRY)).json().asJsonArray.size())

        val path = "/api/deals/${deal["id"].asString}/status"
        // The developer account may not change the status, while the other account may. An empty
        // body is refused with status_required.
        assertEquals(HttpStatusCode.Forbidden, send(HttpMethod.Patch, path, signIn(DMITRY), """{"status":"DOCS"}""").status)
        assertEquals("status_required", send(HttpMethod.Patch, path, anna, "{}").error())
        assertEquals("DOCS", send(HttpMethod.Patch, path, signIn(GARRY), """{"status":"DOCS"}""").json().asJsonObject["status"].asString)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Patch, "/api/deals/none/status", anna, """{"status":"DOCS"}""").status)
    }

    @Test
    fun `an unreadable deals file is kept when a deal is added`() = keptWhenUnreadable("deals.json") { anna ->
        send(HttpMethod.Post, "/api/deals", anna, """{"listingId":"lst-1002"}""")
    }

    @Test
    fun `an unreadable fixations file is kept when a fixation is added`() = keptWhenUnreadable("fixations.json") { anna ->
        send(HttpMethod.Post, "/api/fixations", anna, """{"listingId":"lst-1002","leadName":"X","leadPhone":"+1"}""")
    }
}
