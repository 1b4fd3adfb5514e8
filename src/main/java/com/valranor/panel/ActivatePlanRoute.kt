/*
 * Validates the requested plan against PlanCatalog, then writes the user's plan, a subscription
 * entry and, for priced non-BASIC tiers, a mock payment, in that order, before replying with the
 * subscription, user and effective plan as JSON. Only an authenticated user can reach these
 * writes.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Demo plan activation: sets the user's plan, records the subscription and a mock payment. */
suspend fun PipelineContext<Unit, ApplicationCall>.activatePlanRoute(
    users: UserStore,
    subscriptions: SubscriptionsStore,
    payments: DemoPaymentsStore,
) {
    val ctx = authContext(context, users)
    // Without a resolved user the call stops with unauthorized before the body is read.
    ctx.user ?: run {
        context.unauthorized()
        return
    }
    val body = parseBody(context.receiveText())
    // Uppercasing lets "pro" and "PRO" hit the same catalog key and the BASIC checks below.
    val plan = body.optString("plan").uppercase()
    if (plan.isBlank()) {
        context.badRequest("plan_required")
        return
    }
    val tier = PlanCatalog.tiers[plan]
    if (tier == null) {
        context.badRequest("unknown_plan")
        return
    }
    // Falls back to 30 days when the field is absent or JSON null; e.g. 7 at 10:00 on day 1 gives
    // an expiry of 10:00 on day 8.
    val durationDays =
        if (body.has("durationDays") && !body.get("durationDays").isJsonNull) body.get("durationDays").asInt else 30
    val now = LocalDateTime.now()
    val until = now.plusDays(durationDays.toLong())
    val untilIso = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(until)
    val updated =
        users.setPlan(ctx.user.id, plan, if (plan == "BASIC") "" else untilIso)
    val rec =
        subscriptions.activate(ctx.user.id, plan, durationDays, tier.priceAmd, "MOCK", body.optString("note"))
    if (plan != "BASIC" && tier.priceAmd > 0L) {
        payments.add(
            DemoPaymentDto(
                ownerUserId = ctx.user.id,
                listingId = "",
                listingTitle = "",
                purpose = "SUBSCRIPTION_MOCK",
                amountAmd = tier.priceAmd,
                note = "Активация тарифа " + tier.titleRu,
                result = "SUCCESS",
            ),
        )
    }
    val payload = JsonObject()
    payload.add("subscription", gsonApi.toJsonTree(rec))
    // If setPlan returns null, the reply falls back to the user loaded during authentication.
    payload.add("user", gsonApi.toJsonTree(updated ?: ctx.user))
    payload.addProperty("effectivePlan", users.effectivePlan(updated ?: ctx.user))
    context.respondText(gsonApi.toJson(payload), ContentType.Application.Json)
}
