/*
 * Sends a generated PDF of one listing as a download once the caller is signed in and the id
 * resolves.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

/** Generates a listing's PDF and sends it as a download. */
suspend fun PipelineContext<Unit, ApplicationCall>.handleListingPdf(
    users: UserStore,
    listings: ListingsDataset,
    userListings: UserListingsStore,
) {
    val auth = authContext(call, users)
    val user = auth.user ?: return unauthorized(call)
    val id = call.parameters["id"] ?: return badRequest(call)
    // The lookup spans both the dataset and user-made listings; an unknown id gives notFound.
    val listing = catalogById(listings, userListings)[id] ?: return notFound(call)
    val bytes = PdfService.generateListingPdf(listing, user)
    // Set before respondBytes, which sends the headers; the attachment disposition makes browsers
    // save listing-<id>.pdf.
    call.response.header(
        HttpHeaders.ContentDisposition,
        "attachment; filename=\"listing-$id.pdf\"",
    )
    call.respondBytes(bytes, ContentType.Application.Pdf)
}
