package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AuthTest {
    @Test
    fun `demo phone signs in and auth me accepts the token`() = panelTest {
        val hint = send(HttpMethod.Post, "/api/auth/otp/send", body = """{"phone":"$ANNA"}""").json().asJsonObject
        assertEquals("Демо: введите код 1234", hint["hint"].asString)
        val token = send(HttpMethod.Post, "/api/auth/otp/verify", body = """{"phone":"$ANNA","code":"1234"}""")
            .json().asJsonObject["token"].asString
        val me = send(HttpMethod.Get, "/api/auth/me", token).json().asJsonObject
        assertEquals("u-anna", me["id"].asString)
        assertEquals("BASIC", me["effectivePlan"].asString)
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Get, "/api/auth/me").status)
    }
}
