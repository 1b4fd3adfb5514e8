package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlansTopTest {
    @Test
    fun `activating a paid plan records a payment and lets the listing go to TOP`() = panelTest {
        val token = signIn(ANNA)
        val refused = send(HttpMethod.Post, "/api/listings/lst-1002/top/boost", token)
        assertEquals(HttpStatusCode.Forbidden, refused.status)
        assertEquals("BASIC", refused.json().asJsonObject["plan"].asString)

        val act = send(HttpMethod.Post, "/api/subscriptions/activate", token, """{"plan":"PRO"}""").json().asJsonObject
        assertEquals("PRO", act["effectivePlan"].asString)
        assertEquals("PRO", send(HttpMethod.Get, "/api/auth/me", token).json().asJsonObject["effectivePlan"].asString)
        val mine = send(HttpMethod.Get, "/api/subscriptions/me", token).json().asJsonObject
        assertEquals("PRO", mine["effectivePlan"].asString)
        assertEquals(1, mine["history"].asJsonArray.size())
        val payment = send(HttpMethod.Get, "/api/payments/history", token).json().asJsonArray.single().asJsonObject
        assertEquals("SUBSCRIPTION_MOCK", payment["purpose"].asString)
        assertEquals(15000L, payment["amountAmd"].asLong)

        val boosted = send(HttpMethod.Post, "/api/listings/lst-1002/top/boost", token)
        assertEquals(HttpStatusCode.OK, boosted.status)
        assertEquals("PRO", boosted.json().asJsonObject["placement"].asJsonObject["plan"].asString)
        val again = send(HttpMethod.Post, "/api/listings/lst-1002/top/boost", token)
        assertEquals(HttpStatusCode.Conflict, again.status)
        assertEquals("already_in_top", again.json().asJsonObject["error"].asString)
        val status = send(HttpMethod.Get, "/api/listings/lst-1002/top").json().asJsonObject
        assertEquals(true, status["isInTop"].asBoolean)
        val first = send(HttpMethod.Get, "/api/listings").json().asJsonArray[0].asJsonObject
        assertEquals("lst-1002", first["id"].asString)
    }
}
