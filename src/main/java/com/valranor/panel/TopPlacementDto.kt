/*
 * Placement of a listing, with its plan and ISO timestamps for activation, top and cooldown.
 */
package com.valranor.panel

data class TopPlacementDto(
    val listingId: String,
    val ownerUserId: String,
    val plan: String,
    val activatedAtIso: String,
    val inTopUntilIso: String,
    val cooldownUntilIso: String,
)
