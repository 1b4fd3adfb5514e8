/*
 * Deletes one rental review for the signed-in user: an unauthenticated call stops first, then a
 * missing reviewId, and a refusal from the store answers not found.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.deleteRentalReview(
    users: UserStore,
    rentalReviews: RentalReviewsStore,
) {
    val user = call.authContext(users).user
    if (user == null) return call.unauthorized()
    val rid = call.parameters["reviewId"] ?: return call.badRequest()
    // The author id goes with the review id, and only the boolean result decides between not found
    // and success.
    val ok = rentalReviews.delete(rid, user.id)
    if (!ok) return call.notFound()
    call.respondText("{}", ContentType.Application.Json)
}
