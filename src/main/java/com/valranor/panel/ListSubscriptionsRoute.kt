/*
 * Returns the authenticated user's stored plan, stored expiry, effective plan and subscription
 * history as one JSON object. A request without a resolved user gets an unauthorized response
 * instead.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.listSubscriptionsRoute(
    users: UserStore,
    subscriptions: SubscriptionsStore,
) {
    val ctx = authContext(context, users)
    ctx.user ?: run {
        context.unauthorized()
        return
    }
    val items = subscriptions.listForUser(ctx.user.id)
    val payload = JsonObject()
    payload.addProperty("plan", ctx.user.plan)
    payload.addProperty("planUntilIso", ctx.user.planUntilIso)
    // UserStore computes this from the same user record, so it is reported next to the stored plan
    // and expiry.
    payload.addProperty("effectivePlan", users.effectivePlan(ctx.user))
    payload.add("history", gsonApi.toJsonTree(items))
    context.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
