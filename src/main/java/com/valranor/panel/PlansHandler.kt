/*
 * Serves the plan catalogue as JSON. It has one object per tier, in BASIC, PRO, PRO_PLUS order,
 * with price, top and cooldown hours, and boost eligibility read from PlanCatalog.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.plans() {
    // This list alone fixes which tiers are exposed and in what order. Any other tiers in
    // PlanCatalog are omitted.
    val tiers = listOf("BASIC", "PRO", "PRO_PLUS")
    val arr = JsonArray()
    tiers.forEach { code ->
        val tier = PlanCatalog.tiers[code]!!
        arr.add(JsonObject().apply {
            addProperty("code", tier.code)
            addProperty("title", tier.titleRu)
            addProperty("priceAmd", tier.priceAmd)
            addProperty("topHours", tier.topHours)
            addProperty("cooldownHours", tier.cooldownHours)
            addProperty("canBoost", PlanCatalog.canBoost(tier.code))
        })
    }
    context.respondText(gsonApi.toJson(arr), ContentType.Application.Json)
}
