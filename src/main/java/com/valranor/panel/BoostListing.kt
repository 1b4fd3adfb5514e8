/*
 * Handles a request to boost a listing into top placement. Guards run in order and the first
 * failure answers: no signed-in user, missing id, unknown listing, not the owner, or a plan that
 * cannot boost. Only when all pass does it call the placement store, then answers 409 with the
 * reason or a JSON success body.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.boostListing(
    users: UserStore,
    topPlacements: TopPlacementStore,
    listings: ListingsDataset,
    userListings: UserListingsStore
) {
    val ctx = call.authContext(users)
    if (ctx.user == null) {
        call.unauthorized()
        return
    }
    val id = context.parameters["id"] ?: run {
        call.badRequest()
        return
    }
    val listing = catalogById(listings, userListings)[id] ?: run {
        call.notFound()
        return
    }
    val owner = listing.optString("ownerUserId")
    // A blank ownerUserId lets any signed-in user through; otherwise a non-owner passes only with
    // role AGENCY_LEAD or MODERATOR.
    if (owner.isNotBlank() && owner != ctx.user.id && ctx.user.role !in setOf("AGENCY_LEAD", "MODERATOR")) {
        call.forbidden("not_owner")
        return
    }
    val plan = users.effectivePlan(ctx.user)
    if (!PlanCatalog.canBoost(plan)) {
        call.respondText(
            """{"error":"plan_does_not_allow_boost","plan":"$plan"}""",
            ContentType.Application.Json,
            HttpStatusCode.Forbidden
        )
        return
    }
    val res = topPlacements.boost(id, ctx.user.id, plan)
    // A refused boost answers 409 with the store's reason, and adds the placement only when the
    // result carries a record.
    if (!res.ok) {
        val payload = JsonObject().apply {
            addProperty("error", res.reason)
            if (res.record != null) add("placement", gsonApi.toJsonTree(res.record))
        }
        call.respondText(
            gsonApi.toJson(payload),
            ContentType.Application.Json,
            HttpStatusCode.Conflict
        )
        return
    }
    val payload = JsonObject().apply {
        addProperty("ok", true)
        add("placement", gsonApi.toJsonTree(res.record))
    }
    call.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
