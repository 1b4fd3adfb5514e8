/*
 * Checks the read-only catalog routes over HTTP: news, listing search and its filters, listing
 * detail, market price statistics, CSV export and the PDF brief. It also checks that missing
 * coordinates are filled through a loopback geocoder. The expected ids and figures come from the
 * fixed catalog, so any change to that data changes these numbers.
 */
package com.valranor.panel

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class CatalogTest {
    /**
     * Keeps the ids in the order the route returns them, so the assertions below also check that
     * order.
     */
    private suspend fun io.ktor.server.testing.ApplicationTestBuilder.ids(query: String): List<String> =
        send(HttpMethod.Get, "/api/listings$query").json().asJsonArray.map { it.asJsonObject["id"].asString }

    @Test
    fun `news list and item`() = panelTest {
        val list = send(HttpMethod.Get, "/api/news").json().asJsonArray
        assertEquals(3, list.size())
        val item = send(HttpMethod.Get, "/api/news/news-2").json().asJsonObject
        assertEquals("Аренда в центре: цены стабилизировались", item["title"].asString)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Get, "/api/news/none").status)
    }

    @Test
    fun `catalog filters`() = panelTest {
        // Without filters all eight listings come back.
        assertEquals(8, ids("").size)
        assertEquals(listOf("lst-1003", "lst-1005", "lst-1008"), ids("?dealType=RENT"))
        // Filters combine: of the three RENT listings, only two are also SECONDARY.
        assertEquals(listOf("lst-1003", "lst-1008"), ids("?dealType=RENT&segment=SECONDARY"))
        assertEquals(listOf("lst-1001", "lst-1006"), ids("?priceMin=36000000&priceMax=54800000"))
        assertEquals(listOf("lst-1001", "lst-1008"), ids("?rooms=2"))
        assertEquals(listOf("lst-1004"), ids("?q=%D1%86%D0%B0%D1%85%D0%BA%D0%B0%D0%B4%D0%B7%D0%BE%D1%80"))
        assertEquals(listOf("lst-1001"), ids("?hasChessboard=1"))
        // An empty badges value does not narrow the result. The other three filters together leave
        // one listing.
        assertEquals(listOf("lst-1003"), ids("?badges=&dealType=RENT&leaseMinMonthsMax=6&marz=ER"))
        // No listing is in TOP, so topOnly gives an empty list rather than an error.
        assertEquals(emptyList<String>(), ids("?topOnly=1"))
    }

    @Test
    fun `catalog geocodes listings without coordinates within its budget`() {
        val server = loopbackGeocoder(mapOf("Ванадзор" to (40.8128 to 44.4883)))
        val dir = Files.createTempDirectory("panel-geo")
        try {
            panelTest(dir, server.geocodeService(dir)) {
                // The last RENT listing is lst-1008, as the filter test shows, so both requests
                // look at the same listing. Without geocode it has no latitude. With geocode=9 it
                // takes the 40.8128 latitude from the loopback server's map and is marked
                // geocodedFromAddress.
                val untouched = send(HttpMethod.Get, "/api/listings?dealType=RENT").json().asJsonArray.last().asJsonObject
                assertFalse(untouched.has("latitude"))
                val filled = send(HttpMethod.Get, "/api/listings?geocode=9").json().asJsonArray.first { it.asJsonObject["id"].asString == "lst-1008" }.asJsonObject
                assertEquals(40.8128, filled["latitude"].asDouble)
                assertTrue(filled["geocodedFromAddress"].asBoolean)
            }
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `listing detail with media fields, unknown id 404`() = panelTest {
        val l = send(HttpMethod.Get, "/api/listings/lst-1003").json().asJsonObject
        assertEquals("RENT", l["dealType"].asString)
        // A listing without videos still carries an empty videos array, not a missing field.
        assertEquals(0, l["videos"].asJsonArray.size())
        assertEquals(false, l["isInTop"].asBoolean)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Get, "/api/listings/none").status)
    }

    @Test
    fun `market price statistics`() = panelTest {
        val all = send(HttpMethod.Get, "/api/listings/cma").json().asJsonObject
        assertEquals(4, all["sampleSize"].asInt)
        assertEquals(633333L, all["perSqmMin"].asLong)
        assertEquals(800000L, all["perSqmMedian"].asLong)
        assertEquals(9500000L, all["priceMin"].asLong)
        val rent = send(HttpMethod.Get, "/api/listings/cma?dealType=RENT&segment=COMMERCIAL").json().asJsonObject
        // The RENT and COMMERCIAL filters leave a single listing, so its price per square metre,
        // 3750, is also the average.
        assertEquals(1, rent["sampleSize"].asInt)
        assertEquals(3750L, rent["perSqmAvg"].asLong)
        // A region with no listings gives an empty histogram, not an error.
        assertEquals(0, send(HttpMethod.Get, "/api/listings/cma?marz=XX").json().asJsonObject["histogram"].asJsonArray.size())
    }

    @Test
    fun `csv export lists every listing`() = panelTest {
        val res = client.get("/api/listings/export.csv")
        // Parameters such as charset are removed before the type is compared.
        assertEquals(ContentType("text", "csv"), res.contentType()?.withoutParameters())
        assertTrue(res.headers[HttpHeaders.ContentDisposition]!!.contains("valranor-listings.csv"))
        val lines = res.bodyAsText().trim().lines()
        // The nine lines are the header plus the eight listings, so lines[2] is the second
        // listing. Fields are split by ";", text is quoted, numbers are bare and the last two
        // fields are empty.
        assertEquals(9, lines.size)
        assertEquals("\"lst-1002\";\"3-комнатная квартира на Северном проспекте\";\"SALE\";\"SECONDARY\";3;96;98000000;\"ER\";\"Ереван\";\"Северный проспект, 12\";\"\";\"\"", lines[2])
    }

    @Test
    fun `pdf brief needs a user and a known listing`() = panelTest {
        val token = signIn(ANNA)
        val res = send(HttpMethod.Get, "/api/listings/lst-1002/pdf", token)
        assertEquals(ContentType.Application.Pdf, res.contentType())
        // ISO_8859_1 maps each byte to one character, so the PDF markers and the price can be
        // searched as text.
        val text = String(res.readBytes(), Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        assertTrue(text.contains("98 000 000 AMD"))
        // An 800-word description pushes the brief onto two pages, which "/Count 2" checks.
        val long = ownListing(token, """{"title":"Дом","description":"${"слово ".repeat(800)}"}""")
        val pages = String(send(HttpMethod.Get, "/api/listings/$long/pdf", token).readBytes(), Charsets.ISO_8859_1)
        assertTrue(pages.contains("/Count 2") && pages.contains("Sgenerirovano"))
        // The brief needs a token. With a token, an unknown listing gives 404.
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Get, "/api/listings/lst-1002/pdf").status)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Get, "/api/listings/none/pdf", token).status)
    }
}
