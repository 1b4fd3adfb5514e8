/*
 * Tests two payment endpoints. The mock payment endpoint needs a signed-in user and keeps a
 * history that only the payer sees. The demo payments endpoint takes payments with or without a
 * token and lists them all.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PaymentsTest {
    @Test
    fun `mock payment succeeds and only its payer sees it in history`() = panelTest {
        val anna = signIn(ANNA)
        val paid = send(HttpMethod.Post, "/api/payments/mock", anna, """{"listingId":"lst-1003","amountAmd":5000,"purpose":"DEPOSIT"}""").json().asJsonObject
        assertEquals("SUCCESS" to "u-anna", paid["result"].asString to paid["ownerUserId"].asString)
        // The history holds exactly the one payment just made, while another user's history is
        // empty.
        assertEquals(listOf(paid["id"].asString), send(HttpMethod.Get, "/api/payments/history", anna).json().asJsonArray.map { it.asJsonObject["id"].asString })
        assertEquals(0, send(HttpMethod.Get, "/api/payments/history", signIn(GARRY)).json().asJsonArray.size())
        // A body without amountAmd is refused as invalid_body.
        assertEquals("invalid_body", send(HttpMethod.Post, "/api/payments/mock", anna, """{"listingId":"lst-1003"}""").error())
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Post, "/api/payments/mock", body = """{"listingId":"x","amountAmd":1}""").status)
    }

    @Test
    fun `demo payments list and create`() = panelTest {
        // With no token the payment is still created, without an owner id. purpose falls back to
        // VIEWING_SLOT because the body names none.
        val created = send(HttpMethod.Post, "/api/demo-payments", body = """{"listingId":"lst-1001","amountAmd":1000,"dealId":null}""").json().asJsonObject
        assertEquals("" to "VIEWING_SLOT", created["ownerUserId"].asString to created["purpose"].asString)
        send(HttpMethod.Post, "/api/demo-payments", signIn(ANNA), """{"listingId":"lst-1002","amountAmd":2000}""")
        val all = send(HttpMethod.Get, "/api/demo-payments").json().asJsonArray.map { it.asJsonObject["listingId"].asString }
        // The payment created second is listed first, so here a later payment comes before an
        // earlier one.
        assertEquals(listOf("lst-1002", "lst-1001"), all)
        assertEquals("invalid_body", send(HttpMethod.Post, "/api/demo-payments", body = """{"amountAmd":1}""").error())
    }
}
