/*
 * Covers the listing chessboard over HTTP: a grid of floors and lots with statuses and plan
 * images. The tests read it without a token, change one lot, replace a whole board and check who
 * may write a board. They also upload and delete plans, which appear among the listing's documents
 * too.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class ChessboardTest {
    /**
     * Collects the lots of every floor and returns the first with the given lotId. first throws if
     * none matches, which fails the test.
     */
    private fun JsonObject.lot(lotId: String): JsonObject = getAsJsonArray("floors").flatMap { it.asJsonObject.getAsJsonArray("lots") }
        .map { it.asJsonObject }.first { it["lotId"].asString == lotId }

    @Test
    fun `chessboard - get the built-in board, edit a lot, save a board`() = panelTest {
        val token = signIn(ANNA)
        // Reading needs no token, and lst-1001 already has a board.
        val board = send(HttpMethod.Get, "/api/listings/lst-1001/chessboard").json().asJsonObject
        assertEquals("FREE", board.lot("7-1")["status"].asString)
        // The PATCH answers with the whole updated board, and the GET after it shows that the
        // change was kept.
        val patched = send(HttpMethod.Patch, "/api/listings/lst-1001/chessboard/lots/7-1", token, """{"status":"SOLD"}""").json().asJsonObject
        assertEquals("SOLD", patched.lot("7-1")["status"].asString)
        assertEquals("SOLD", send(HttpMethod.Get, "/api/listings/lst-1001/chessboard").json().asJsonObject.lot("7-1")["status"].asString)

        send(HttpMethod.Put, "/api/listings/lst-1002/chessboard", token, """{"floors":[{"floor":1,"lots":[{"lotId":"1-1","status":"FREE"}]}]}""")
        val saved = send(HttpMethod.Get, "/api/listings/lst-1002/chessboard").json().asJsonObject
        // The saved board takes its listingId from the path, since the PUT body had none.
        assertEquals("lst-1002", saved["listingId"].asString)
        assertEquals("FREE", saved.lot("1-1")["status"].asString)
        // A listing without a board gives 404 rather than an empty board.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Get, "/api/listings/lst-1003/chessboard").status)
    }

    @Test
    fun `chessboard of an own listing - not_owner, developer passes`() = panelTest {
        val id = ownListing(signIn(ANNA))
        val body = """{"floors":[]}"""
        // Another agent gets not_owner on a listing it did not create, while the developer account
        // named in the test may write the board. An unknown listing still gives 404.
        assertEquals("not_owner", send(HttpMethod.Put, "/api/listings/$id/chessboard", signIn("+37477000000"), body).error())
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Put, "/api/listings/$id/chessboard", signIn(DMITRY), body).status)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Put, "/api/listings/none/chessboard", signIn(DMITRY), body).status)
    }

    @Test
    fun `plans - common and per lot, upload and delete`() = panelTest {
        val token = signIn(DMITRY)
        // The common plan gets a default name when none is sent.
        val common = upload("/api/listings/lst-1001/chessboard/plan/common", token, listOf("all.png" to "image/png")).json().asJsonObject
        assertEquals("Общий план", common["commonPlanName"].asString)
        val lot = upload("/api/listings/lst-1001/chessboard/plan/lot/8-2", token, listOf("82.png" to "image/png")).json().asJsonObject
        val board = send(HttpMethod.Get, "/api/listings/lst-1001/chessboard").json().asJsonObject
        assertEquals(common["commonPlanUrl"].asString, board["commonPlanUrl"].asString)
        assertEquals(lot["planUrl"].asString, board.lot("8-2")["planUrl"].asString)
        val kinds = send(HttpMethod.Get, "/api/listings/lst-1001/documents").json().asJsonArray.map { it.asJsonObject["kind"].asString }
        // Each plan upload also adds a document of kind PLAN_COMMON or PLAN_LOT, listed in upload
        // order.
        assertEquals(listOf("PLAN_COMMON", "PLAN_LOT"), kinds)

        send(HttpMethod.Delete, "/api/listings/lst-1001/chessboard/plan/lot/8-2", token)
        send(HttpMethod.Delete, "/api/listings/lst-1001/chessboard/plan/common", token)
        val cleared = send(HttpMethod.Get, "/api/listings/lst-1001/chessboard").json().asJsonObject
        // After deletion the URL fields are left out of the JSON, not set to null.
        assertFalse(cleared.has("commonPlanUrl"))
        assertFalse(cleared.lot("8-2").has("planUrl"))
        // A multipart body with only a text field and no file part is refused with no_file.
        assertEquals("no_file", upload("/api/listings/lst-1001/chessboard/plan/common", token, emptyList(), mapOf("note" to "x")).error())
    }
}
