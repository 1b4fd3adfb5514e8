/*
 * Tests PATCH /api/profile for signed-in demo accounts and checks that /api/auth/me returns the
 * edited fields afterwards.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProfileTest {
    @Test
    fun `profile edits of a demo account are what later reads return`() = panelTest {
        val token = signIn(ANNA)
        // Four fields change in one request, and each one is read back separately below.
        val patched = send(HttpMethod.Patch, "/api/profile", token, """{"name":"Анна П.","themePreference":"dark","locale":"en","position":"Старший агент"}""")
            .json().asJsonObject
        assertEquals("Анна П.", patched["name"].asString)
        val me = send(HttpMethod.Get, "/api/auth/me", token).json().asJsonObject
        assertEquals("Анна П.", me["name"].asString)
        assertEquals("dark", me["themePreference"].asString)
        assertEquals("en", me["locale"].asString)
        assertEquals("Старший агент", me["position"].asString)
    }

    @Test
    fun `a blank name keeps the current one, an empty email clears it, no user is refused`() = panelTest {
        val token = signIn(GARRY)
        // Two spaces count as blank, so the name stays as it was, while an empty email is stored
        // as an empty string rather than ignored.
        val patched = send(HttpMethod.Patch, "/api/profile", token, """{"name":"  ","email":""}""").json().asJsonObject
        assertEquals("Гарри Акопян", patched["name"].asString)
        assertEquals("", patched["email"].asString)
        // Without a token the edit is refused with 401.
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Patch, "/api/profile", body = """{"name":"X"}""").status)
    }
}
