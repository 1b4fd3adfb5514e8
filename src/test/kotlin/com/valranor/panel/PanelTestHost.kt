/*
 * Shared helpers for the panel tests. panelTest starts a Ktor test application with the real
 * routing and puts every store under one data folder, and the other functions drive that
 * application. Tests sign in with signIn, send JSON with send or files with upload, and read
 * replies with json or error. loopbackGeocoder and geocodeService let a test supply its own
 * geocoding answers. keptWhenUnreadable checks that a store given a corrupt file fails without
 * rewriting it.
 */
package com.valranor.panel

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/** Ktor test host on the routing that main() joins, with every store in a fresh temporary folder. */
fun panelTest(
    dataRoot: Path = Files.createTempDirectory("panel-test"),
    geocode: GeocodeService = GeocodeService(gsonApi, dataRoot.resolve("geocode-cache.json"), false),
    block: suspend ApplicationTestBuilder.() -> Unit,
) = testApplication {
    // Each store gets its own file or folder under dataRoot, so a test that passes a prepared
    // folder can seed a file by name before the application starts, as keptWhenUnreadable and the
    // TOP cooldown test do. The default dataRoot is a new temporary folder for every call, so
    // tests share no state.
    application {
        configureRoutes(
            this, prepareListings(),
            CollectionStore(gsonApi, dataRoot.resolve("collections.json")),
            UserListingsStore(gsonApi, dataRoot.resolve("user-listings.json")),
            DemoPaymentsStore(gsonApi, dataRoot.resolve("demo-payments.json")),
            UserStore(gsonApi, dataRoot.resolve("sessions.json"), dataRoot.resolve("users-runtime.json")),
            FixationStore(gsonApi, dataRoot.resolve("fixations.json")),
            DealStore(gsonApi, dataRoot.resolve("deals.json")),
            AnalyticsStore(gsonApi, dataRoot.resolve("collection-shares.json")),
            NewsStore(gsonApi),
            ChessBoardStore(gsonApi, dataRoot.resolve("chessboards")),
            OtpStore(),
            ListingPhotosStore(gsonApi, dataRoot.resolve("listing-photos.json"), dataRoot.resolve("photos")),
            FavoritesStore(gsonApi, dataRoot.resolve("favorites.json")),
            SavedSearchesStore(gsonApi, dataRoot.resolve("saved-searches.json")),
            LeadsStore(gsonApi, dataRoot.resolve("leads.json")),
            TasksStore(gsonApi, dataRoot.resolve("tasks.json")),
            TicketsStore(gsonApi, dataRoot.resolve("tickets.json")),
            InvitesStore(gsonApi, dataRoot.resolve("invites.json")),
            SubscriptionsStore(gsonApi, dataRoot.resolve("subscriptions.json")),
            TopPlacementStore(gsonApi, dataRoot.resolve("top-placements.json")),
            ListingDocumentsStore(gsonApi, dataRoot.resolve("listing-documents.json"), dataRoot.resolve("documents")),
            ListingVideosStore(gsonApi, dataRoot.resolve("listing-videos.json"), dataRoot.resolve("videos")),
            RentalCalendarStore(gsonApi, dataRoot.resolve("rental-calendar.json")),
            RentalReviewsStore(gsonApi, dataRoot.resolve("rental-reviews.json")),
            geocode,
            "success_always",
        )
    }
    // block runs only after the application is configured, so its first request already sees every
    // route.
    block()
}

/**
 * Sends a request to the test application. It adds a Bearer header only when token is not null and
 * a raw body only when body is not null; without a token the server sees an anonymous request,
 * which is how tests reach 401.
 */
suspend fun ApplicationTestBuilder.send(method: HttpMethod, path: String, token: String? = null, body: String? = null): HttpResponse =
    client.request(path) {
        this.method = method
        if (token != null) header("Authorization", "Bearer $token")
        if (body != null) setBody(body)
    }

/**
 * Parses the whole response body as JSON; a body that is not JSON throws from the parser.
 */
suspend fun HttpResponse.json(): JsonElement = JsonParser.parseString(bodyAsText())

/** Multipart upload: form fields first, then one file part per (name, mime) with [bytes]. */
suspend fun ApplicationTestBuilder.upload(
    path: String, token: String, files: List<Pair<String, String>>, fields: Map<String, String> = emptyMap(), bytes: ByteArray = "data".toByteArray(),
): HttpResponse = client.submitFormWithBinaryData(path, formData {
    fields.forEach { (k, v) -> append(k, v) }
    // Every file part is named file and carries the same bytes, so the parts differ only by
    // filename and media type. The default bytes are what PhotosTest reads back from a stored
    // photo.
    files.forEach { (name, mime) ->
        append("file", bytes, Headers.build {
            append(HttpHeaders.ContentType, mime)
            append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
        })
    }
}) { header("Authorization", "Bearer $token") }

/**
 * A geocoder this test serves itself on loopback: `/search` answers the first of [places] whose name
 * stands in `q`, or `[]`. Every request URI is added to [seen].
 */
fun loopbackGeocoder(places: Map<String, Pair<Double, Double>>, seen: MutableList<String> = mutableListOf()): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The handler is registered before start(), so the first request already finds /search.
        createContext("/search") { ex ->
            seen += ex.requestURI.toString()
            // q is cut from the raw query up to the next & and then decoded as UTF-8. For example,
            // q=a%20b&format=json yields "a b", and a + also becomes a space.
            val q = java.net.URLDecoder.decode(ex.requestURI.rawQuery.substringAfter("q=").substringBefore('&'), "UTF-8")
            // mapOf keeps insertion order, so when two names match, the one listed first wins; no
            // match answers [].
            val hit = places.entries.firstOrNull { q.contains(it.key) }
            // lat and lon are sent as JSON strings, and the matched name also serves as
            // display_name.
            val body = hit?.let { """[{"lat":"${it.value.first}","lon":"${it.value.second}","display_name":"${it.key}"}]""" } ?: "[]"
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Port 0 asks the system for a free port, which geocodeService reads back from
        // address.port.
        start()
    }

/**
 * Builds a GeocodeService with its cache file in dataRoot, true as the third argument and this
 * server's local base URL, so lookups reach the loopback handler.
 */
fun HttpServer.geocodeService(dataRoot: Path): GeocodeService =
    GeocodeService(gsonApi, dataRoot.resolve("geocode-cache.json"), true, "http://127.0.0.1:${address.port}")

/** Signs in with the demo code and returns the session token. */
suspend fun ApplicationTestBuilder.signIn(phone: String): String {
    // A code is requested first and then verified with the fixed demo code, and the token from
    // verify is what send later puts in the Bearer header.
    send(HttpMethod.Post, "/api/auth/otp/send", body = """{"phone":"$phone"}""")
    return send(HttpMethod.Post, "/api/auth/otp/verify", body = """{"phone":"$phone","code":"1234"}""")
        .json().asJsonObject["token"].asString
}

/**
 * Reads the error field of a JSON reply. runBlocking makes it a plain function that can be chained
 * inside assertEquals, and a body without an error field throws instead of returning.
 */
fun HttpResponse.error(): String = kotlinx.coroutines.runBlocking { json().asJsonObject["error"].asString }

/** Creates an own listing of the signed-in user and returns its id. */
suspend fun ApplicationTestBuilder.ownListing(token: String, body: String = """{"title":"Своя квартира","dealType":"RENT","priceAmd":200000}"""): String =
    send(HttpMethod.Post, "/api/listings", token, body).json().asJsonObject["id"].asString

/**
 * Writes an unparsable [file] into a fresh data folder and sends [request] with Anna's token: it
 * must fail on the parse error, and the file must hold the same text, not be erased.
 */
fun keptWhenUnreadable(file: String, request: suspend ApplicationTestBuilder.(String) -> HttpResponse) {
    // A fresh folder per call, so the corrupt file is the only data in it.
    val dir = Files.createTempDirectory("panel-unreadable")
    // The text stops in the middle of an object, so any parse of it throws.
    Files.writeString(dir.resolve(file), "[{\"id\":")
    panelTest(dir) {
        val token = signIn(ANNA)
        // The server's parse error surfaces from the client call and is caught by runCatching. Any
        // other outcome, including a normal response, fails this assert.
        assertInstanceOf(com.google.gson.JsonParseException::class.java, runCatching { request(token) }.exceptionOrNull())
    }
    // Read after the application has stopped: the store must not have replaced or emptied the
    // file.
    assertEquals("[{\"id\":", Files.readString(dir.resolve(file)))
}

/**
 * Phone numbers of the demo accounts the tests sign in as. The tests show ANNA as u-anna, and
 * GARRY and LUSINE passing owner checks that DMITRY fails.
 */
const val ANNA = "+37411000001"
const val GARRY = "+37411000002"
const val DMITRY = "+37411000003"
const val LUSINE = "+37411000004"
