/*
 * Outcome of a top boost, with a reason and an optional placement.
 */
package com.valranor.panel

data class TopBoostResult(
    val ok: Boolean,
    val reason: String,
    val record: TopPlacementDto?,
)
