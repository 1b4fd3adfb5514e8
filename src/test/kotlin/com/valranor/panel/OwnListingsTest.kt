/*
 * Tests listings that users create themselves, as opposed to the built-in catalogue, covering
 * creation, address geocoding, editing, the per-agent list, deletion and who may change them. The
 * first test serves its own geocoder on loopback and hands panelTest a GeocodeService pointed at
 * it, so the coordinates are known in advance. It stops that server in finally. The rules test
 * shows that ownership is checked per user, that some other accounts still pass, and that built-in
 * listings cannot be changed.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class OwnListingsTest {
    @Test
    fun `create fills coordinates from the address, edit, agent listings, delete`() {
        // The address line sent below contains this key, so the loopback geocoder answers with
        // these coordinates.
        val server = loopbackGeocoder(mapOf("Абовяна" to (40.1852 to 44.5201)))
        val dir = Files.createTempDirectory("panel-own")
        try {
            panelTest(dir, server.geocodeService(dir)) {
                val token = signIn(ANNA)
                // ownerUserId in the body names another user, yet the response keeps the signed-in
                // user as owner.
                val created = send(HttpMethod.Post, "/api/listings", token, """{"title":"Квартира","dealType":"SALE","addressLine":"ул. Абовяна, 10","city":"Ереван","ownerUserId":"u-garry"}""")
                    .json().asJsonObject
                val id = created["id"].asString
                // Own listings get ids starting with owner-, which keeps them apart from the lst-
                // ids of the catalogue.
                assertTrue(id.startsWith("owner-"))
                assertEquals("u-anna", created["ownerUserId"].asString)
                assertEquals(40.1852, created["latitude"].asDouble)
                // The latitude equals the value the loopback server sent, and geocodedFromAddress
                // records that it came from the address lookup.
                assertTrue(created["geocodedFromAddress"].asBoolean)

                // The PATCH also tries to hand the listing to another user: priceAmd changes, but
                // the owner stays u-anna.
                val edited = send(HttpMethod.Patch, "/api/listings/$id", token, """{"priceAmd":70000000,"ownerUserId":"u-garry"}""").json().asJsonObject
                assertEquals(70000000L to "u-anna", edited["priceAmd"].asLong to edited["ownerUserId"].asString)
                assertEquals(70000000L, send(HttpMethod.Get, "/api/listings/$id").json().asJsonObject["priceAmd"].asLong)
                val mine = send(HttpMethod.Get, "/api/agents/u-anna/listings").json().asJsonArray
                assertEquals(listOf(id), mine.map { it.asJsonObject["id"].asString })

                assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/listings/$id", token).status)
                assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Get, "/api/listings/$id").status)
            }
        } finally {
            // Stopping the server in finally frees its port even when an assertion inside the
            // block fails.
            server.stop(0)
        }
    }

    @Test
    fun `own listing rules - title required, not_owner, lead and moderator pass, built-in read only`() = panelTest {
        val anna = signIn(ANNA)
        val noTitle = send(HttpMethod.Post, "/api/listings", anna, """{"dealType":"SALE"}""")
        assertEquals(HttpStatusCode.BadRequest, noTitle.status)
        assertEquals("title_required", noTitle.error())
        // Without a token the create is refused with 401 even though the body has a title.
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Post, "/api/listings", body = """{"title":"X"}""").status)

        val id = ownListing(anna)
        val dmitry = signIn(DMITRY)
        val foreign = send(HttpMethod.Patch, "/api/listings/$id", dmitry, """{"title":"Чужая"}""")
        assertEquals(HttpStatusCode.Forbidden, foreign.status)
        assertEquals("not_owner", foreign.error())
        assertEquals("not_owner", send(HttpMethod.Delete, "/api/listings/$id", dmitry).error())
        // GARRY and LUSINE are not the owner either, but the server lets them edit and delete
        // where DMITRY got not_owner.
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Patch, "/api/listings/$id", signIn(GARRY), """{"title":"Правка"}""").status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/listings/$id", signIn(LUSINE)).status)

        // lst-1001 is a catalogue listing: a change is refused as read_only_listing, while a
        // delete answers 404 as if no such listing existed.
        assertEquals("read_only_listing", send(HttpMethod.Patch, "/api/listings/lst-1001", anna, "{}").error())
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Delete, "/api/listings/lst-1001", anna).status)
    }

    /**
     * The create needs only a title, so the parse error of user-listings.json is what makes it
     * fail.
     */
    @Test
    fun `an unreadable listings file is kept when a listing is created`() = keptWhenUnreadable("user-listings.json") { anna ->
        send(HttpMethod.Post, "/api/listings", anna, """{"title":"Квартира"}""")
    }
}
