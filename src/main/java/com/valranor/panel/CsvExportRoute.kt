/*
 * Builds a semicolon-separated CSV download of the merged listing catalog. The merged JSON array
 * is parsed, each object becomes one row in header column order, and the UTF-8 bytes are sent as a
 * file attachment.
 */
package com.valranor.panel

import com.google.gson.JsonParser
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.csvExportRoute(
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val arr = JsonParser.parseString(
        catalogRawMerged(listings, userListings),
    ).asJsonArray
    // UTF-8 byte order mark so spreadsheet tools detect the encoding
    val sb = StringBuilder("\uFEFF")
    // Column order here must match the append order in the loop below, and the marz column is
    // filled from provinceMarzCode.
    sb.append(
        "id;title;dealType;segment;rooms;areaSqm;priceAmd;marz;" +
            "city;addressLine;complexName;developer\n",
    )
    arr.forEach { el ->
        val o = el.asJsonObject
        // Wraps a value in double quotes and doubles any inner quotes, so a"b becomes "a""b" and
        // embedded semicolons stay inside one field.
        fun csv(s: String): String =
            "\"" + s.replace("\"", "\"\"") + "\""
        sb.append(csv(optString(o, "id"))).append(';')
        sb.append(csv(optString(o, "title"))).append(';')
        sb.append(csv(optString(o, "dealType"))).append(';')
        sb.append(csv(optString(o, "segment"))).append(';')
        // rooms and areaSqm are written unquoted, and a missing or JSON null value leaves the
        // field empty.
        sb.append(if (o.has("rooms") && !o["rooms"].isJsonNull) o["rooms"].asString else "").append(';')
        sb.append(if (o.has("areaSqm") && !o["areaSqm"].isJsonNull) o["areaSqm"].asString else "").append(';')
        // priceAmd is read with optLong, so it is always printed as a whole number.
        sb.append(optLong(o, "priceAmd").toString()).append(';')
        sb.append(csv(optString(o, "provinceMarzCode"))).append(';')
        sb.append(csv(optString(o, "city"))).append(';')
        sb.append(csv(optString(o, "addressLine"))).append(';')
        sb.append(csv(optString(o, "complexName"))).append(';')
        sb.append(csv(optString(o, "developer"))).append('\n')
    }
    val bytes = sb.toString().toByteArray(Charsets.UTF_8)
    // The header must be set before respondBytes, because sending the body commits the response.
    call.response.header(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Attachment
            .withParameter("filename", "valranor-listings.csv")
            .toString(),
    )
    call.respondBytes(
        bytes,
        ContentType("text", "csv"),
    )
}
