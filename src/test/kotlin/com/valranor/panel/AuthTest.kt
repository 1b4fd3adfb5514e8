/*
 * Runs phone sign-in over HTTP. The client requests a code, verifies it with the demo code to get
 * a token, then uses that token on /api/auth/me and logout. The tests cover a known phone, a new
 * phone that registers, the refusals and revocation.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AuthTest {
    @Test
    fun `demo phone signs in and auth me accepts the token`() = panelTest {
        // The send reply only carries a hint naming the demo code, which the verify call below
        // then uses.
        val hint = send(HttpMethod.Post, "/api/auth/otp/send", body = """{"phone":"$ANNA"}""").json().asJsonObject
        assertEquals("Демо: введите код 1234", hint["hint"].asString)
        val token = send(HttpMethod.Post, "/api/auth/otp/verify", body = """{"phone":"$ANNA","code":"1234"}""")
            .json().asJsonObject["token"].asString
        val me = send(HttpMethod.Get, "/api/auth/me", token).json().asJsonObject
        assertEquals("u-anna", me["id"].asString)
        // Signing in alone leaves the effective plan at BASIC.
        assertEquals("BASIC", me["effectivePlan"].asString)
        // Without a token the same route answers 401.
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Get, "/api/auth/me").status)
    }

    @Test
    fun `a new phone registers a pending user`() = panelTest {
        // The code is requested with spaces in the phone but verified without them, and the stored
        // phone comes back compacted. Both requests must therefore reduce to one form of the
        // phone.
        send(HttpMethod.Post, "/api/auth/otp/send", body = """{"phone":"+374 77 123456"}""")
        val res = send(HttpMethod.Post, "/api/auth/otp/verify", body = """{"phone":"+37477123456","code":"1234","name":"Арам","agency":"Дом","role":"MODERATOR"}""")
            .json().asJsonObject
        val user = res["user"].asJsonObject
        assertEquals("+37477123456", user["phone"].asString)
        // The requested MODERATOR role is not taken: a new user starts as a PENDING AGENT, while
        // the name and agency sent are kept.
        assertEquals("PENDING" to "AGENT", user["verificationStatus"].asString to user["role"].asString)
        assertEquals("Дом", user["agency"].asString)
        assertEquals(user["id"].asString, send(HttpMethod.Get, "/api/auth/me", res["token"].asString).json().asJsonObject["id"].asString)
    }

    @Test
    fun `sign-in refuses a phone without plus, a wrong code and a code never requested`() = panelTest {
        // A phone without a leading plus is refused with phone_required.
        val noPlus = send(HttpMethod.Post, "/api/auth/otp/send", body = """{"phone":"37411000001"}""")
        assertEquals(HttpStatusCode.BadRequest, noPlus.status)
        assertEquals("phone_required", noPlus.error())
        send(HttpMethod.Post, "/api/auth/otp/send", body = """{"phone":"$ANNA"}""")
        val wrong = send(HttpMethod.Post, "/api/auth/otp/verify", body = """{"phone":"$ANNA","code":"0000"}""")
        assertEquals(HttpStatusCode.Unauthorized, wrong.status)
        assertEquals("otp_invalid", wrong.error())
        // This phone never requested a code, so even the right code fails. This matches
        // OtpStore.verify, which needs a stored request.
        val unrequested = send(HttpMethod.Post, "/api/auth/otp/verify", body = """{"phone":"$GARRY","code":"1234"}""")
        assertEquals(HttpStatusCode.Unauthorized, unrequested.status)
    }

    @Test
    fun `logout revokes the token`() = panelTest {
        val token = signIn(ANNA)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/auth/logout", token).status)
        // After logout the same token no longer authenticates.
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Get, "/api/auth/me", token).status)
    }
}
