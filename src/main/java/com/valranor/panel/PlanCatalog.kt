/*
 * Defines the fixed subscription tiers and decides whether a tier may boost a listing to TOP.
 */
package com.valranor.panel

/** One subscription tier: price in AMD, hours in TOP and cooldown hours after TOP ends. */
data class PlanTier(
    val code: String,
    val titleRu: String,
    val priceAmd: Long,
    val topHours: Long,
    val cooldownHours: Long,
)

/** Subscription tiers of the panel, keyed by code. */
object PlanCatalog {
    /**
     * canBoost reads priceAmd from this map. PRO (15 000) and PRO_PLUS pass, while BASIC (0) and
     * any unknown code, which falls back to 0, do not.
     */
    val tiers: Map<String, PlanTier> = listOf(
        PlanTier("BASIC", "Базовый", 0L, 0L, 0L),
        PlanTier("PRO", "Про", 15_000L, 24L, 48L),
        PlanTier("PRO_PLUS", "Про Плюс", 30_000L, 72L, 48L),
    ).associateBy { it.code }

    /** TOP boost is allowed on paid tiers only. */
    fun canBoost(code: String): Boolean = (tiers[code]?.priceAmd ?: 0L) > 0L
}
