@file:JvmName("DemoPaymentsStoreKt")

package com.valranor.panel

import com.google.gson.JsonObject

/**
 * Returns null when listingId or amountAmd is absent; other fields fall back to defaults.
 */
fun demoPaymentFromJson(body: JsonObject, ownerUserId: String = ""): DemoPaymentDto? {
    val listingId = body.getAsJsonPrimitive("listingId")?.asString ?: return null
    val listingTitle = body.getAsJsonPrimitive("listingTitle")?.asString ?: ""
    val purpose = body.getAsJsonPrimitive("purpose")?.asString ?: "VIEWING_SLOT"
    val amt = body.getAsJsonPrimitive("amountAmd")?.asLong ?: return null
    val note = body.getAsJsonPrimitive("note")?.asString ?: ""
    // An explicit JSON null for dealId stays null instead of reaching asString.
    val dealId = if (body.has("dealId") && !body.get("dealId").isJsonNull) body.getAsJsonPrimitive("dealId")?.asString else null
    return DemoPaymentDto(
        ownerUserId = ownerUserId,
        listingId = listingId,
        listingTitle = listingTitle,
        dealId = dealId,
        purpose = purpose,
        amountAmd = amt,
        note = note,
    )
}
