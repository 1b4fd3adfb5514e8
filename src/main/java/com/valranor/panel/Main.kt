/*
 * Starts a local Ktor/Netty web panel. It parses a built-in listings dataset from the classpath,
 * creates one file-backed store per domain under a data directory, and maps static pages and an
 * /api tree onto handlers that receive those stores. The single gsonApi instance, which writes
 * nulls, is shared by every store. The helpers below merge built-in listings with user listings,
 * either by id (catalogById) or as a raw array (catalogRawMerged). enrichWithMedia and
 * sortByTopFirst then decorate and order that listing JSON using the media stores and the TOP
 * store. parseBody, optString and optLong turn malformed or missing input into empty or zero
 * values instead of throwing.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.application.application
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.net.NetworkInterface
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import java.time.LocalDateTime

// ---------------------------------------------------------------------------
//  ValraNor Pro — локальный Kotlin/Ktor веб-API + статика.
// ---------------------------------------------------------------------------

/** Общий Gson (serializeNulls) для хранилищ и ответов API. */
val gsonApi: Gson = GsonBuilder().serializeNulls().create()

// ----- Загрузка ресурсов classpath -----

fun classpathUtf8(path: String): String {
    // The anonymous object supplies a class whose loader sees the application classpath. A missing
    // resource fails at once with IllegalStateException from error() instead of returning null.
    val stream = object {}.javaClass.classLoader.getResourceAsStream(path)
        ?: error("Не найден classpath-ресурс: $path")
    // use closes the stream even if reading throws, and the bytes are decoded as UTF-8 whatever
    // the platform default charset is.
    return stream.use { it.readBytes().toString(StandardCharsets.UTF_8) }
}

/**
 * Delegates to UserStore.normalizePhone and adds no rule of its own.
 */
fun normalizeAuthPhone(phone: String): String = UserStore.normalizePhone(phone)

/**
 * Keeps both the raw text, which catalogRawMerged reuses, and an id-keyed map of the parsed
 * objects. Any element that is not an object or has no id primitive makes startup fail with an
 * exception.
 */
internal fun prepareListings(): ListingsDataset {
    val raw = classpathUtf8("mock-listings.json")
    val arr = JsonParser.parseString(raw).asJsonArray
    // linkedMapOf keeps file order. A repeated id replaces the earlier object but keeps the slot
    // where that id first appeared.
    val map = linkedMapOf<String, JsonObject>()
    for (el in arr) {
        val o = el.asJsonObject
        map[o.getAsJsonPrimitive("id").asString] = o
    }
    return ListingsDataset(raw, map)
}

/** Объединяет встроенные листинги с пользовательскими по `id`; строки без читаемого `id` пропускаются. */
private fun mergeById(builtin: Map<String, JsonObject>, userRows: List<JsonObject>): LinkedHashMap<String, JsonObject> {
    // Copies, so that enriching a listing in place never changes the built-in dataset.
    val m = builtin.mapValuesTo(LinkedHashMap()) { it.value.deepCopy() }
    for (o in userRows) {
        // A missing id makes getAsJsonPrimitive return null, and a non-primitive id throws a cast
        // error; either way the catch skips the row.
        val id = try {
            o.getAsJsonPrimitive("id").asString
        } catch (e: Exception) {
            continue
        }
        // A user row replaces a built-in with the same id in its original position, and new ids go
        // to the end. For example, built-in a, b plus user rows b2 (id b) and c give a, b2, c.
        m[id] = o
    }
    return m
}

/**
 * IPv4-адреса для LAN (коллеги в той же сети по `http://IP:порт/`).
 * Пропускаются loopback и IPv6.
 */
private fun localNetworkAddresses(): List<String> =
    NetworkInterface.getNetworkInterfaces().asSequence()
        .flatMap { iface -> iface.inetAddresses.asSequence() }
        .filter { !it.isLoopbackAddress && it.hostAddress?.contains(':') == false }
        .mapNotNull { it.hostAddress }
        .distinct()
        .sorted()
        .toList()

/**
 * Order matters here: the classpath dataset is parsed first, so a bad mock-listings.json stops the
 * process before any directory or file is touched.
 */
fun main() {
    val listings = prepareListings()
    // ESTATE_PANEL_DATA wins when set. Otherwise data lives in .valranor-panel under the working
    // directory, so starting from another folder uses a different data directory.
    val dataRoot = System.getenv("ESTATE_PANEL_DATA")?.let { Paths.get(it) }
        ?: Paths.get(System.getProperty("user.dir")).resolve(".valranor-panel")
    // createDirectories also builds missing parents and does nothing if the directory already
    // exists. It runs before the stores that point into dataRoot are built.
    Files.createDirectories(dataRoot)
    val collectionStore = CollectionStore(gsonApi, dataRoot.resolve("collections.json"))
    val userListingsStore = UserListingsStore(gsonApi, dataRoot.resolve("user-listings.json"))
    val demoPaymentsStore = DemoPaymentsStore(gsonApi, dataRoot.resolve("demo-payments.json"))
    val userStore = UserStore(gsonApi, dataRoot.resolve("sessions.json"), dataRoot.resolve("users-runtime.json"))
    val fixationStore = FixationStore(gsonApi, dataRoot.resolve("fixations.json"))
    val dealStore = DealStore(gsonApi, dataRoot.resolve("deals.json"))
    val analyticsStore = AnalyticsStore(gsonApi, dataRoot.resolve("collection-shares.json"))
    val newsStore = NewsStore(gsonApi)
    val chessStore = ChessBoardStore(gsonApi, dataRoot.resolve("chessboards"))
    // OtpStore gets no file path; it also supplies the accepted code printed in the banner.
    val otpStore = OtpStore()
    val photosStore = ListingPhotosStore(gsonApi, dataRoot.resolve("listing-photos.json"), dataRoot.resolve("photos"))
    val favoritesStore = FavoritesStore(gsonApi, dataRoot.resolve("favorites.json"))
    val savedSearchesStore = SavedSearchesStore(gsonApi, dataRoot.resolve("saved-searches.json"))
    val leadsStore = LeadsStore(gsonApi, dataRoot.resolve("leads.json"))
    val tasksStore = TasksStore(gsonApi, dataRoot.resolve("tasks.json"))
    val ticketsStore = TicketsStore(gsonApi, dataRoot.resolve("tickets.json"))
    val invitesStore = InvitesStore(gsonApi, dataRoot.resolve("invites.json"))
    val subscriptionsStore = SubscriptionsStore(gsonApi, dataRoot.resolve("subscriptions.json"))
    val topPlacementStore = TopPlacementStore(gsonApi, dataRoot.resolve("top-placements.json"))
    val documentsStore = ListingDocumentsStore(gsonApi, dataRoot.resolve("listing-documents.json"), dataRoot.resolve("documents"))
    val videosStore = ListingVideosStore(gsonApi, dataRoot.resolve("listing-videos.json"), dataRoot.resolve("videos"))
    val rentalCalendarStore = RentalCalendarStore(gsonApi, dataRoot.resolve("rental-calendar.json"))
    val rentalReviewsStore = RentalReviewsStore(gsonApi, dataRoot.resolve("rental-reviews.json"))
    // Geocoding is on unless PANEL_GEOCODE_DISABLED is exactly "1". An unset or blank
    // PANEL_GEOCODE_URL is passed as null.
    val geocodeService = GeocodeService(gsonApi, dataRoot.resolve("geocode-cache.json"), System.getenv("PANEL_GEOCODE_DISABLED")?.lowercase() != "1", System.getenv("PANEL_GEOCODE_URL")?.takeIf { it.isNotBlank() })
    // The media and chessboard subdirectories are created after the stores that reference them are
    // constructed, but before the server starts accepting requests.
    Files.createDirectories(dataRoot.resolve("photos"))
    Files.createDirectories(dataRoot.resolve("documents"))
    Files.createDirectories(dataRoot.resolve("videos"))
    Files.createDirectories(dataRoot.resolve("chessboards"))

    // PORT: переменная окружения или 8090 локально.
    // HOST: «0.0.0.0» — принимать LAN-подключения, «127.0.0.1» — только с этого ПК.
    val port = System.getenv("PORT")?.toIntOrNull() ?: 8090
    // An unset HOST, or one that is blank after trimming, binds loopback only, so other machines
    // can reach the panel only when HOST is set, for example to 0.0.0.0. A PORT that is not an
    // integer likewise falls back to 8090.
    val host = System.getenv("HOST")?.trim()?.takeIf { it.isNotBlank() } ?: "127.0.0.1"

    // Режим mock-платежей: «success_always» или «random».
    val payMode = System.getenv("PANEL_PAY_MODE")?.lowercase() ?: "success_always"

    println("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
    println("  ValraNor Pro — локальная веб-панель")
    // The wildcard address is not a usable URL, so loopback and each LAN IPv4 address are printed
    // instead.
    if (host == "0.0.0.0") {
        println("  На этом ПК:  http://127.0.0.1:$port/")
        val lan = localNetworkAddresses()
        if (lan.isEmpty()) {
            println("  В локальной сети: http://<IP-этого-ПК>:$port/")
        } else {
            lan.forEach { ip -> println("  В локальной сети: http://$ip:$port/") }
        }
    } else {
        println("  Откройте: http://$host:$port/")
    }
    // The code shown is read from OtpStore.acceptedCode, so the banner matches what the OTP store
    // holds at startup.
    println("  Логин: любой телефон +374… + код ${otpStore.acceptedCode}")
    println("  Демо-аккаунты:")
    println("     +37411000001 — Анна (агент)")
    println("     +37411000002 — Гарри (руководитель)")
    println("     +37411000003 — Дмитрий (застройщик)")
    println("     +37411000004 — Лусине (модератор)")
    // PANEL_PAY_MODE is lowercased but not checked, so any other string is printed and passed to
    // the payment handler unchanged.
    println("  Pay mode: $payMode  (env PANEL_PAY_MODE=success_always|random)")
    println("  Хранилище: ${dataRoot.toAbsolutePath()}")
    println("  Остановите: Ctrl+C")
    println("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

    // start(wait = true) blocks main until the engine stops, so nothing after this call runs while
    // the server is up.
    embeddedServer(Netty, port = port, host = host) {
        install(CORS) {
            // anyHost lets browser pages from any origin call the API. The three listed headers
            // and six listed methods are allowed in addition to the plugin's defaults.
            anyHost()
            allowHeader(HttpHeaders.ContentType)
            allowHeader(HttpHeaders.Authorization)
            allowHeader(HttpHeaders.Accept)
            allowMethod(HttpMethod.Get)
            allowMethod(HttpMethod.Post)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Patch)
            allowMethod(HttpMethod.Delete)
            allowMethod(HttpMethod.Options)
        }
        // Routes are attached inside the server module so they share this Application. Every store
        // built above is handed over explicitly; there is no shared registry.
        configureRoutes(this, listings, collectionStore, userListingsStore, demoPaymentsStore, userStore, fixationStore, dealStore, analyticsStore, newsStore, chessStore, otpStore, photosStore, favoritesStore, savedSearchesStore, leadsStore, tasksStore, ticketsStore, invitesStore, subscriptionsStore, topPlacementStore, documentsStore, videosStore, rentalCalendarStore, rentalReviewsStore, geocodeService, payMode)
    }.start(wait = true)
}

/**
 * Only registers routes and opens no files itself. All state the handlers touch comes through the
 * stores passed in, so an endpoint that needs a new store requires a new parameter here and a
 * matching argument in main.
 */
internal fun configureRoutes(
    app: Application,
    listings: ListingsDataset,
    collections: CollectionStore,
    userListings: UserListingsStore,
    payments: DemoPaymentsStore,
    users: UserStore,
    fixations: FixationStore,
    deals: DealStore,
    analytics: AnalyticsStore,
    news: NewsStore,
    chess: ChessBoardStore,
    otp: OtpStore,
    photos: ListingPhotosStore,
    favorites: FavoritesStore,
    savedSearches: SavedSearchesStore,
    leads: LeadsStore,
    tasks: TasksStore,
    tickets: TicketsStore,
    invites: InvitesStore,
    subscriptions: SubscriptionsStore,
    topPlacements: TopPlacementStore,
    documents: ListingDocumentsStore,
    videos: ListingVideosStore,
    rentalCalendar: RentalCalendarStore,
    rentalReviews: RentalReviewsStore,
    geocode: GeocodeService,
    payMode: String,
) {
    app.routing {
        // Ответ и статус тикета: Route-расширения со своими полными путями /api/tickets/….
        replyTicket(users, tickets)
        updateTicketStatus(users, tickets)
        // Статика: страницы, стили и скрипты панели.
        get("/") { indexPage() }
        get("/index.html") { ServeIndexHtml()(this, Unit) }
        get("/login.html") { loginPage() }
        get("/login.css") { loginCss() }
        get("/login.js") { loginJs() }
        get("/api-config.js") { apiConfigJs() }
        // i18n bundles и per-page RU/EN content.
        get("/content-i18n.js") { contentI18nJs() }
        get("/content/{locale}.json") { localeContent() }
        get("/styles.css") { stylesCss() }
        get("/app.js") { ServeAppJs()(this, Unit) }
        get("/i18n.js") { ServeI18nJs()(this, Unit) }
        get("/tz") { ServeTzHtml()(this, Unit) }
        get("/preview") { ServePreviewHtml()(this, Unit) }
        get("/preview.css") { ServePreviewCss()(this, Unit) }
        get("/preview.js") { ServePreviewJs()(this, Unit) }
        get("/share") { ServeShareHtml()(this, Unit) }
        get("/share.css") { ServeShareCss()(this, Unit) }
        get("/share.js") { shareJsRoute() }

        // Every path in this block is relative and gets the /api prefix, so "/listings" answers at
        // /api/listings.
        route("/api") {
            // Demo OTP.
            post("/auth/otp/send") { otpRequestRoute(otp) }
            post("/auth/otp/verify") {
                verifyOtp(otp, users)
            }
            get("/auth/me") {
                // Handler objects are invoked in two shapes: with call, or with (this, Unit),
                // matching the receiver and argument a route body has.
                CurrentUserHandler(users)(call)
            }
            post("/auth/logout") {
                sessionLogoutRoute(users)
            }
            patch("/profile") {
                updateProfile(users)
            }

            get("/news") { getNews(news) }
            get("/news/{id}") { newsDetail(news) }

            get("/listings") {
                catalogRoute(topPlacements, listings, userListings, photos, application, geocode, videos, documents)
            }
            // CMA predictor: сравнительный рыночный анализ.
            get("/listings/cma") { priceStatsRoute(listings, userListings) }
            // CSV-экспорт листингов.
            get("/listings/export.csv") { csvExportRoute(listings, userListings) }
            post("/listings") { createListing(users, userListings, application, geocode) }
            get("/listings/{id}") {
                // /listings/cma and /listings/export.csv sit beside /listings/{id}. Ktor ranks a
                // constant segment above a parameter, so those paths are not read as a listing id.
                getListingById(listings, userListings, application, geocode, videos, documents, topPlacements, photos)
            }
            patch("/listings/{id}") { patchListing(users, userListings, application, geocode, videos, documents, topPlacements, photos) }
            delete("/listings/{id}") { deleteListing(users, userListings) }
            get("/listings/{id}/chessboard") { getChessBoard(chess) }
            get("/listings/{id}/photos") { listPhotos(photos) }
            get("/listings/{id}/photos/{storedName}") { servePhoto(photos) }
            post("/listings/{id}/photos") { uploadListingPhotos(users, listings, userListings, photos) }
            delete("/listings/{id}/photos/{photoId}") { deleteListingPhoto(users, photos) }
            post("/listings/{id}/photos/{photoId}/cover") { setPhotoCover(users, photos) }
            // photos/order has the same depth as photos/{photoId}, but the constant "order"
            // segment and the PUT method keep it apart from the delete route.
            put("/listings/{id}/photos/order") { handlePhotoReorder(users, photos) }
            // PDF-дайджест листинга.
            get("/listings/{id}/pdf") { handleListingPdf(users, listings, userListings) }

            get("/fixations") { handleFixationList(users, fixations) }
            post("/fixations") { createFixation(users, fixations, listings, userListings) }
            patch("/fixations/{id}") { patchFixation(users, fixations, deals) }

            get("/deals") { listDeals(users, deals) }
            post("/deals") { postInterestDeal(users, deals, listings, userListings) }
            patch("/deals/{id}/status") { patchDealStatus(users, deals) }

            // Mock-платёж: результат зависит от PANEL_PAY_MODE.
            post("/payments/mock") {
                // payMode is passed here as read from the environment.
                CreatePaymentHandler(users, payMode, payments)(call)
            }
            get("/payments/history") { UserPaymentsHandler(users, payments)(call) }

            // /api/demo-payments — REST API для списка demo-платежей.
            get("/demo-payments") { AllPaymentsRawHandler(payments)(call) }
            post("/demo-payments") { postPayment(users, payments) }

            get("/collections") { getCollections(users, collections) }
            post("/collections") { postCollection(users, collections) }
            delete("/collections/{id}") { deleteCollection(users, collections, analytics) }
            post("/collections/{id}/listings") { addListingToCollection(users, collections) }
            delete("/collections/{cid}/listings/{lid}") { removeListingFromCollection(users, collections) }
            post("/collections/{id}/share-text") { collectionTextRoute(collections, listings, userListings) }
            post("/collections/{id}/share-link") { collectionShareRoute(users, collections, analytics) }
            post("/collections/{id}/revoke-share") { shareRevokeRoute(users, analytics) }
            get("/collections/{id}/analytics") { shareStatsRoute(users, analytics) }
            get("/public/collections/{token}") {
                // Unlike the owner-side collection routes around it, the public collection route
                // takes no UserStore.
                sharedCollectionRoute(analytics, collections, listings, userListings, videos, documents, topPlacements, application, photos)
            }

            // Избранное: добавление/удаление + список избранных листингов.
            get("/favorites") { favoritesRoute(users, favorites, listings, userListings, videos, documents, topPlacements, application, photos) }
            post("/favorites/toggle") { toggleFavoriteRoute(users, favorites) }

            // Сохранённые поиски агента.
            get("/saved-searches") { savedSearchMatchesRoute(users, savedSearches, listings, userListings) }
            post("/saved-searches") { createSavedSearch(users, savedSearches, listings, userListings) }
            post("/saved-searches/{id}/mark-seen") { markSavedSearchSeen(users, savedSearches) }
            delete("/saved-searches/{id}") { deleteSavedSearch(users, savedSearches) }

            // Pipeline лидов агента. Лид можно конвертировать в Fixation.
            get("/leads") { listLeads(users, leads) }
            post("/leads") { createLead(users, leads, listings, userListings) }
            patch("/leads/{id}") { patchLeadStatus(users, leads) }
            post("/leads/{id}/convert") { convertLead(users, leads, fixations) }
            delete("/leads/{id}") { deleteLead(users, leads) }

            // Задачи агента.
            get("/tasks") { listTasks(users, tasks) }
            post("/tasks") { createTask(users, tasks) }
            patch("/tasks/{id}") { PatchTaskHandler(users, tasks)(this, Unit) }
            delete("/tasks/{id}") { DeleteTaskHandler(users, tasks)(this, Unit) }

            // Support tickets.
            get("/tickets") { ListTicketsHandler(users, tickets)(this, Unit) }
            post("/tickets") { postTicket(users, tickets) }

            // Invite-кабинет.
            get("/invites") { listInvitesRoute(users, invites) }
            post("/invites") { createInviteRoute(users, invites) }

            // Unified notifications: fixations, deals, leads и tasks в одном списке.
            get("/notifications") { notifications(users, fixations, deals, leads, tasks) }

            // Публичные листинги агента.
            get("/agents/{id}/listings") { ownerListings(userListings, videos, documents, topPlacements, application, photos) }

            // Subscription paywall (mock).
            // GET /plans — каталог тарифов.
            // POST /subscriptions/activate — активация тарифа.
            // GET /subscriptions/me — текущий тариф авторизованного агента.
            get("/plans") { plans() }
            post("/subscriptions/activate") { activatePlanRoute(users, subscriptions, payments) }
            get("/subscriptions/me") { listSubscriptionsRoute(users, subscriptions) }
            // Top-placement paywall: покупка TOP и статус TOP для конкретного листинга.
            post("/listings/{id}/top/boost") { boostListing(users, topPlacements, listings, userListings) }
            get("/listings/{id}/top") { topPlacementStatus(topPlacements) }
            // Документация объекта: список + upload + delete.
            get("/listings/{id}/documents") { listListingDocuments(documents) }
            get("/listings/{id}/documents/{storedName}") { downloadListingDocument(documents) }
            post("/listings/{id}/documents") { uploadListingDocument(users, listings, userListings, documents) }
            delete("/listings/{id}/documents/{docId}") { deleteListingDocument(users, documents) }

            // Видео-туры по листингу: список + upload + delete.
            get("/listings/{id}/videos") { listListingVideos(videos) }
            get("/listings/{id}/videos/{storedName}") { serveVideo(videos) }
            post("/listings/{id}/videos") { uploadListingVideos(users, listings, userListings, videos) }
            delete("/listings/{id}/videos/{videoId}") { deleteVideo(users, videos) }

            // Шахматка многоквартирного объекта.
            put("/listings/{id}/chessboard") { saveChessBoard(users, chess, listings, userListings) }

            // Обновление одного лота.
            patch("/listings/{id}/chessboard/lots/{lotId}") { patchLot(users, chess, listings, userListings) }

            // Планировки: common-план (на весь многоквартирный) + per-lot план.
            post("/listings/{id}/chessboard/plan/common") {
                // with(...) makes the handler the receiver, so invoke() is called on it while the
                // route body's context stays in scope as the outer receiver.
                with(UploadCommonPlanHandler(users, chess, listings, userListings, documents)) { invoke() }
            }
            delete("/listings/{id}/chessboard/plan/common") {
                with(DeleteCommonPlanHandler(users, chess, listings, userListings)) { invoke() }
            }
            post("/listings/{id}/chessboard/plan/lot/{lotId}") {
                uploadLotPlan(users, chess, listings, userListings, documents)
            }
            delete("/listings/{id}/chessboard/plan/lot/{lotId}") {
                deleteLotPlan(users, chess, listings, userListings)
            }

            // Rental calendar: публичный GET, изменения — с авторизацией.
            get("/listings/{id}/calendar") { listingStats(rentalCalendar) }
            put("/listings/{id}/calendar") { replaceRanges(users, rentalCalendar, listings, userListings) }
            post("/listings/{id}/calendar/range") { addRentalRange(users, rentalCalendar, listings, userListings) }
            delete("/listings/{id}/calendar/range/{rangeId}") { deleteRentalRange(users, rentalCalendar, listings, userListings) }

            // Rental reviews.
            get("/listings/{id}/reviews") { rentalStatsRoute(rentalReviews, rentalCalendar) }
            // Only POST and DELETE receive users. The GET above reads reviews together with the
            // calendar store.
            post("/listings/{id}/reviews") { submitRentalReview(users, rentalReviews, listings, userListings) }
            // Deleting a review is addressed by review id alone, under /api/reviews rather than
            // under a listing.
            delete("/reviews/{reviewId}") { deleteRentalReview(users, rentalReviews) }

            // Forward geocoding: координаты по строке адреса.
            get("/geocode") { geocodeSearch(geocode) }
        }
    }
}

/**
 * Returns the lowercase hex of the SHA-1 digest of the UTF-8 bytes. The 20 digest bytes give 40
 * characters, and %02x pads each byte, so 0x0a becomes "0a" and a negative byte such as -1 prints
 * as "ff".
 */
fun sha1(input: String): String {
    val md = MessageDigest.getInstance("SHA-1")
    val dig = md.digest(input.toByteArray(StandardCharsets.UTF_8))
    return dig.joinToString("") { "%02x".format(it) }
}

/**
 * Malformed JSON, or valid JSON that is not an object (such as an array or a number), yields a new
 * empty object instead of an exception. Callers then see missing fields rather than errors.
 */
fun parseBody(text: String): JsonObject =
    runCatching { JsonParser.parseString(text).asJsonObject }.getOrDefault(JsonObject())

/**
 * Missing fields and JSON null give "". Numbers and booleans come back in string form, so 42 gives
 * "42", and objects or arrays that cannot be read as a string also give "".
 */
fun JsonObject.optString(name: String): String =
    when {
        !has(name) || get(name).isJsonNull -> ""
        else -> runCatching { get(name).asString }.getOrDefault("")
    }

/**
 * Missing, null or unreadable values give 0, so a stored 0 cannot be told apart from an absent
 * field. A numeric string such as "12" reads as 12.
 */
fun JsonObject.optLong(name: String): Long =
    when {
        !has(name) || get(name).isJsonNull -> 0L
        else -> runCatching { get(name).asLong }.getOrDefault(0L)
    }

/**
 * The extension and this plain function would both compile to a static optString(JsonObject,
 * String). The JvmName gives the plain one a distinct JVM name so both can exist.
 */
@JvmName("optStringOf")
fun optString(o: JsonObject, name: String): String = o.optString(name)

/**
 * This resolves the same JVM name clash as optStringOf, here for optLong.
 */
@JvmName("optLongOf")
fun optLong(o: JsonObject, name: String): Long = o.optLong(name)

/**
 * Builds a fresh map on each call through mergeById, whose built-in values are deep copies; the
 * user rows are whatever readAll returns.
 */
fun catalogById(listings: ListingsDataset, userListings: UserListingsStore): LinkedHashMap<String, JsonObject> =
    mergeById(listings.byId, userListings.readAll())

/**
 * Re-parses the raw built-in text on every call, so the array it extends never shares objects with
 * listings.byId. Unlike catalogById, user rows are appended after all built-ins with no id
 * matching.
 */
fun catalogRawMerged(listings: ListingsDataset, userListings: UserListingsStore): String {
    val arr = JsonParser.parseString(listings.rawJson).asJsonArray
    for (row in userListings.readAll()) {
        arr.add(row)
    }

    // The cast picks the toJson(JsonElement) overload, which writes the tree directly.
    return gsonApi.toJson(arr as JsonElement)
}

/** Подставляет `photos` и `coverUrl` в JSON-объект листинга из ListingPhotosStore. */
private fun enrichWithPhotos(photos: ListingPhotosStore, obj: JsonObject): JsonObject {
    // Mutates obj in place and returns it. A blank id skips all lookups and leaves obj as it was,
    // without even an empty photos array.
    val id = obj.optString("id")
    if (id.isBlank()) return obj
    val ph = photos.forListing(id)
    // Stored photos take precedence: any photos array already in the listing JSON is replaced by
    // one built from the store, with URLs pointing at the photo route.
    if (ph.isNotEmpty()) {
            val arr = JsonArray()
            ph.forEach { p ->
                arr.add(
                    JsonObject().apply {
                        addProperty("id", p.id)
                        addProperty("url", "/api/listings/$id/photos/${p.storedName}")
                        addProperty("isCover", p.isCover)
                        addProperty("captionRu", p.captionRu)
                        addProperty("sortOrder", p.sortOrder)
                        addProperty("width", p.width)
                        addProperty("height", p.height)
                    },
                )
            }
        obj.add("photos", arr)
        // The cover is the first photo flagged isCover, or else the first photo in store order;
        // with two flagged photos the earlier one wins.
        val cover = ph.firstOrNull { it.isCover } ?: ph.firstOrNull()
        if (cover != null) {
            obj.addProperty("coverUrl", "/api/listings/$id/photos/${cover.storedName}")
        }
        return obj
    }
    // With no stored photos, a non-empty inline photos array is kept as is. Only coverUrl is
    // derived, from its isCover entry or its first element, and only if that element has a url.
    if (obj.has("photos") && obj["photos"].isJsonArray && obj.getAsJsonArray("photos").size() > 0) {
        val arr = obj.getAsJsonArray("photos")
        val items = (0 until arr.size()).map { arr[it].asJsonObject }
        val first = items.firstOrNull { it.has("isCover") && it["isCover"].asBoolean } ?: arr[0].asJsonObject
        if (first.has("url")) obj.addProperty("coverUrl", first["url"].asString)
        return obj
    }
    // Otherwise photos is set to an empty array, so every listing with an id ends up with the
    // field.
    obj.add("photos", JsonArray())
    return obj
}

/**
 * Вмешивает фото, видео, документы и TOP-статус в JSON-объект листинга.
 * Сначала подставляет фото через enrichWithPhotos.
 *
 * Добавляемые поля:
 *  - `videos`: array {id,url,mime,originalName,captionRu,sortOrder,sizeBytes}
 *  - `hasVideo`: boolean
 *  - `documents`: array {id,url,mime,titleRu,kind,originalName,sortOrder,sizeBytes}
 *  - `hasDocuments`: boolean
 *  - `isInTop`: boolean (TOP должен быть активен NOW)
 *  - `inTopUntilIso`: ISO datetime или null
 *  - `cooldownUntilIso`: ISO datetime или null
 *  - `topPlan`: тариф TOP
 *  - `topCooldownActive`: boolean (cooldown идёт, TOP не активен)
 */
fun enrichWithMedia(
    videos: ListingVideosStore,
    documents: ListingDocumentsStore,
    topPlacements: TopPlacementStore,
    app: Application,
    photos: ListingPhotosStore,
    obj: JsonObject,
): JsonObject {
    // Photo handling comes first and has the same blank-id guard, so a listing without an id gets
    // only that step.
    enrichWithPhotos(photos, obj)
    val id = obj.optString("id")
    if (id.isBlank()) return obj

    val vids = videos.forListing(id)
    val varr = JsonArray()
    vids.forEach { v ->
        varr.add(
            JsonObject().apply {
                addProperty("id", v.id)
                addProperty("url", "/api/listings/$id/videos/${v.storedName}")
                addProperty("mime", v.mime)
                addProperty("originalName", v.originalName)
                addProperty("captionRu", v.captionRu)
                addProperty("sortOrder", v.sortOrder)
                addProperty("sizeBytes", v.sizeBytes)
            },
        )
    }
    // videos and documents are set even when empty, with hasVideo and hasDocuments false, so the
    // keys exist for every listing with an id.
    obj.add("videos", varr)
    obj.addProperty("hasVideo", vids.isNotEmpty())

    val docs = documents.forListing(id)
    val darr = JsonArray()
    docs.forEach { d ->
        darr.add(
            JsonObject().apply {
                addProperty("id", d.id)
                addProperty("url", "/api/listings/$id/documents/${d.storedName}")
                addProperty("mime", d.mime)
                addProperty("titleRu", d.titleRu)
                addProperty("kind", d.kind)
                addProperty("originalName", d.originalName)
                addProperty("sortOrder", d.sortOrder)
                addProperty("sizeBytes", d.sizeBytes)
            },
        )
    }
    obj.add("documents", darr)
    obj.addProperty("hasDocuments", docs.isNotEmpty())

    // Without a TOP record only isInTop=false is added; the other TOP keys are absent rather than
    // null.
    val t = topPlacements.get(id)
    if (t != null) {
        val now = LocalDateTime.now()
        // Stored times are parsed as LocalDateTime and compared with the server's local clock. A
        // value with an offset or zone suffix, or one that cannot be read, parses to null and
        // counts as not active.
        val untilDt = t.inTopUntilIso.runCatching { LocalDateTime.parse(this) }.getOrNull()
        val cdDt = t.cooldownUntilIso.runCatching { LocalDateTime.parse(this) }.getOrNull()
        obj.addProperty("isInTop", untilDt != null && untilDt.isAfter(now))
        obj.addProperty("inTopUntilIso", t.inTopUntilIso)
        obj.addProperty("cooldownUntilIso", t.cooldownUntilIso)
        obj.addProperty("topPlan", t.plan)
        // Cooldown shows only after TOP itself is over. With TOP until 10:00 and cooldown until
        // 12:00: at 09:00 isInTop is true and topCooldownActive false; at 11:00 isInTop is false
        // and topCooldownActive true; at 13:00 both are false.
        obj.addProperty("topCooldownActive", cdDt != null && cdDt.isAfter(now) && untilDt?.isAfter(now) != true)
    } else {
        obj.addProperty("isInTop", false)
    }
    return obj
}

/** Строка адреса для геокодера: addressLine и city через запятую. */
private fun composeAddressForGeocode(o: JsonObject): String {
    // For example, addressLine "Main St 5" and city "Springfield" give "Main St 5, Springfield".
    // City alone gives just the city with no leading comma, and neither gives a blank string.
    val addr = o.optString("addressLine")
    val city = o.optString("city")
    val parts = buildString {
        if (addr.isNotBlank()) append(addr)
        if (city.isNotBlank()) {
            if (isNotEmpty()) append(", ")
            append(city)
        }
    }
    return parts
}

/**
 * Если широта или долгота пусты (или равны 0), а адрес заполнен — заполняет
 * координаты через GeocodeService. Без результата геокода объект не меняется.
 */
fun maybeFillCoords(app: Application, geocode: GeocodeService, o: JsonObject) {
    // A coordinate counts as present only if it exists, is not null, reads as a double and is
    // non-zero. A string like "abc" or the number 0 counts as missing.
    val hasLat = o.has("latitude") && !o.get("latitude").isJsonNull &&
        runCatching { o.get("latitude").asDouble }.getOrDefault(0.0) != 0.0
    val hasLng = o.has("longitude") && !o.get("longitude").isJsonNull &&
        runCatching { o.get("longitude").asDouble }.getOrDefault(0.0) != 0.0
    // Both must be present to skip the lookup: latitude 40.1 with longitude 0 still triggers
    // geocoding, and a hit then overwrites both values.
    if (hasLat && hasLng) return
    val addr = composeAddressForGeocode(o)
    if (addr.isBlank()) return
    // A blank address never reaches the geocoder, and a null result leaves o untouched.
    val hit = geocode.lookup(addr) ?: return
    o.addProperty("latitude", hit.lat)
    o.addProperty("longitude", hit.lon)
    // geocodedFromAddress marks coordinates that came from the geocoder rather than from the
    // listing data.
    o.addProperty("geocodedFromAddress", true)
}

/**
 * Сортирует массив листингов: объекты с активным TOP (по [TopPlacementStore.activeTopMap]) вверх,
 * среди них — по убыванию срока TOP; остальные ниже в исходном порядке.
 */
fun sortByTopFirst(topPlacements: TopPlacementStore, app: Application, arr: JsonArray): JsonArray {
    // Only ids present in activeTopMap count as TOP here; no other record raises a listing.
    val topMap = topPlacements.activeTopMap()
    val withTop = (0 until arr.size()).map {
        val o = arr[it].asJsonObject
        val id = o.optString("id")
        val t = topMap[id]
        // Each element must be a JSON object. The triple holds the object, whether it is TOP, and
        // its parsed end time, which is null if missing or unreadable.
        Triple(o, t != null, t?.let { tt -> runCatching { LocalDateTime.parse(tt.inTopUntilIso) }.getOrNull() })
    }
    // sortedWith is stable. A (no TOP), B (TOP until 12:00) and C (TOP until 15:00) in that order
    // become C, B, A, and non-TOP items keep their relative order. A TOP end that fails to parse
    // falls back to LocalDateTime.MIN and sorts last among TOP items.
    val sorted = withTop.sortedWith(
        compareByDescending<Triple<JsonObject, Boolean, LocalDateTime?>> { it.second }
            .thenByDescending { it.third ?: LocalDateTime.MIN },
    )
    // A new array is returned holding the same objects, so the input array's order is unchanged,
    // but later edits to an item show through both arrays.
    val out = JsonArray()
    sorted.forEach { out.add(it.first) }
    return out
}
