/*
 * Checks /api/geocode against a loopback geocoder that knows one place and records every query it
 * receives. It covers a known place, an unknown one and a missing q.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class GeocodeTest {
    @Test
    fun `geocode answers a found place from the configured geocoder and needs q`() {
        val seen = mutableListOf<String>()
        val server = loopbackGeocoder(mapOf("Yerevan" to (40.1792 to 44.4991)), seen)
        val dir = Files.createTempDirectory("panel-geo")
        try {
            panelTest(dir, server.geocodeService(dir)) {
                val hit = send(HttpMethod.Get, "/api/geocode?q=Yerevan").json().asJsonObject
                assertEquals(true, hit["found"].asBoolean)
                assertEquals(40.1792, hit["lat"].asDouble)
                assertEquals(44.4991, hit["lng"].asDouble)
                // The single recorded query shows that exactly one request went out, with ",
                // Armenia" added to q and a limit of one result.
                assertEquals("/search?q=Yerevan%2C+Armenia&format=json&limit=1&addressdetails=0", seen.single())
                // An unknown place answers found false, not an error.
                assertEquals(false, send(HttpMethod.Get, "/api/geocode?q=Atlantis").json().asJsonObject["found"].asBoolean)
                val missing = send(HttpMethod.Get, "/api/geocode")
                // Without q the route refuses with 400 and q_required.
                assertEquals(HttpStatusCode.BadRequest, missing.status)
                assertEquals("q_required", missing.json().asJsonObject["error"].asString)
            }
        } finally {
            server.stop(0)
        }
    }
}
