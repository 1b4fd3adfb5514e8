/*
 * Computes price statistics for listings that match a deal type and optional province and segment
 * filters, and answers with JSON. The merged catalog text from catalogRawMerged is parsed as a
 * JSON array and filtered into price and area rows. Each row's price per square metre is derived
 * and sorted. Minimums, maximums, averages, the median and a histogram of 50,000-wide buckets come
 * from those values. With no qualifying rows every figure is 0 and the histogram is empty.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Price distribution endpoint.
 * Query parameters: marz, segment (both optional) and dealType (defaults to SALE).
 *
 * Returns:
 *  - dealType / marz / segment: the applied filters
 *  - sampleSize: number of listings with a positive price and area
 *  - priceMin / priceMax / priceAvg (AMD)
 *  - perSqmMin / perSqmMax / perSqmMedian / perSqmAvg (AMD per sqm)
 *  - histogram: per-sqm price counts in fixed-width buckets
 */
suspend fun PipelineContext<Unit, ApplicationCall>.priceStatsRoute(
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val q = context.request.queryParameters
    val marz = q["marz"]?.takeIf { it.isNotBlank() }
    val segment = q["segment"]?.takeIf { it.isNotBlank() }
    // A blank or missing dealType falls back to SALE, so the deal type check in the loop always
    // applies.
    val dealType = q["dealType"]?.takeIf { it.isNotBlank() } ?: "SALE"

    val all = JsonParser
        .parseString(catalogRawMerged(listings, userListings))
        .asJsonArray

    data class Row(val price: Long, val area: Double)
    val rows = ArrayList<Row>()
    for (el in all) {
        val o = el.asJsonObject
        if (optString(o, "dealType") != dealType) continue
        if (marz != null && optString(o, "provinceMarzCode") != marz) continue
        if (segment != null && optString(o, "segment") != segment) continue
        val p = optLong(o, "priceAmd")
        /**
         * A missing, null or non-numeric areaSqm becomes 0.0, which the positive check at the end
         * of the loop then drops.
         */
        val a = if (o.has("areaSqm") && !o["areaSqm"].isJsonNull) {
            runCatching { o["areaSqm"].asDouble }.getOrDefault(0.0)
        } else 0.0
        if (p > 0 && a > 0) rows.add(Row(p, a))
    }

    // Sorting ascending lets first, last and the middle index give the minimum, maximum and
    // median.
    val perSqms = rows.map { it.price / it.area }.sorted()
    val out = JsonObject()
    out.addProperty("dealType", dealType)
    // Filters that are not applied are reported as empty strings.
    out.addProperty("marz", marz ?: "")
    out.addProperty("segment", segment ?: "")
    out.addProperty("sampleSize", rows.size)
    if (perSqms.isNotEmpty()) {
        out.addProperty("priceMin", rows.minOf { it.price })
        out.addProperty("priceMax", rows.maxOf { it.price })
        // Averages are truncated toward zero by toLong.
        out.addProperty("priceAvg", rows.map { it.price }.average().toLong())
        out.addProperty("perSqmMin", perSqms.first().toLong())
        out.addProperty("perSqmMax", perSqms.last().toLong())
        // For an even count this takes the upper middle value; with four values it reads index 2.
        out.addProperty("perSqmMedian", perSqms[perSqms.size / 2].toLong())
        out.addProperty("perSqmAvg", perSqms.average().toLong())
    } else {
        out.addProperty("priceMin", 0L)
        out.addProperty("priceMax", 0L)
        out.addProperty("priceAvg", 0L)
        out.addProperty("perSqmMin", 0L); out.addProperty("perSqmMax", 0L)
        out.addProperty("perSqmMedian", 0L); out.addProperty("perSqmAvg", 0L)
    }
    // Histogram of per-sqm prices, keyed by each bucket's lower bound
    if (perSqms.isNotEmpty()) {
        val step = 50_000.0  // 50k AMD per-sqm buckets
        // A sorted map emits buckets in ascending order, and buckets with no values are left out.
        val buckets = sortedMapOf<Long, Int>()
        for (v in perSqms) {
            // Floors the value to its bucket's lower bound: 123,456.7 / 50,000 = 2.47, truncated
            // to 2, gives 100,000.
            val lo = ((v / step).toLong()) * step.toLong()
            buckets[lo] = (buckets[lo] ?: 0) + 1
        }
        val arr = JsonArray()
        for ((lo, count) in buckets) {
            val e = JsonObject()
            e.addProperty("bucket", lo)
            e.addProperty("count", count)
            arr.add(e)
        }
        out.add("histogram", arr)
    } else {
        out.add("histogram", JsonArray())
    }
    context.respondText(gsonApi.toJson(out), ContentType.Application.Json)
}
