package com.valranor.panel

import io.ktor.http.HttpMethod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProfileTest {
    @Test
    fun `profile edits of a demo account are what later reads return`() = panelTest {
        val token = signIn(ANNA)
        val patched = send(HttpMethod.Patch, "/api/profile", token, """{"name":"Анна П.","themePreference":"dark","locale":"en"}""")
            .json().asJsonObject
        assertEquals("Анна П.", patched["name"].asString)
        val me = send(HttpMethod.Get, "/api/auth/me", token).json().asJsonObject
        assertEquals("Анна П.", me["name"].asString)
        assertEquals("dark", me["themePreference"].asString)
        assertEquals("en", me["locale"].asString)
    }
}
