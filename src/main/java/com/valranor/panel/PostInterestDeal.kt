/*
 * Creates an INTEREST deal owned by the authenticated user: it requires listingId, takes the
 * listing title from the combined catalog, stores a DealDto whose timeline starts with one
 * INTEREST entry stamped now, and returns the saved result as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Тело JSON {listingId, fixationId?, note?, leadName?, leadPhone?}.
 *
 * Создаёт «интерес» по объекту от имени текущего пользователя.
 * Название объекта подтягиваем из каталога; если объекта там нет — пустая строка.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.postInterestDeal(
    users: UserStore,
    deals: DealStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val user = authContext(context, users).user ?: return unauthorized(context)
    val body = parseBody(context.receiveText())
    val listingId = optString(body, "listingId")
    if (listingId.isBlank()) return badRequest(context, "listingId_required")

    // An unknown listingId is not rejected; the deal is still created with an empty title.
    val listing = catalogById(listings, userListings)[listingId]
    // ISO local date-time carries no offset, so it reflects the server's default time zone.
    val now = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
    val deal = DealDto(
        ownerUserId = user.id,
        fixationId = optString(body, "fixationId").takeIf { it.isNotBlank() },
        listingId = listingId,
        listingTitle = listing?.let { optString(it, "title") }.orEmpty(),
        leadName = optString(body, "leadName"),
        leadPhone = optString(body, "leadPhone"),
        status = "INTEREST",
        timeline = mutableListOf(
            DealTimelineEntry(status = "INTEREST", occurredAtIso = now, note = optString(body, "note"))
        ),
    )
    // Responds with what add returns rather than the locally built deal.
    val saved = deals.add(deal)
    context.respondText(gsonApi.toJson(saved), ContentType.Application.Json)
}
