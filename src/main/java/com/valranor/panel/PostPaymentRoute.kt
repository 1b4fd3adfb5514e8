/*
 * Builds a payment from the JSON body, stores it and echoes it back as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.postPayment(
    users: UserStore,
    payments: DemoPaymentsStore,
) {
    val jo = parseBody(call.receiveText())
    // A missing user does not end the request here; orEmpty passes an empty id instead.
    val ctx = authContext(call, users)
    val dto = demoPaymentFromJson(jo, ctx.user?.id.orEmpty())
    // When the body yields no DTO, nothing is stored.
    if (dto != null) {
        payments.add(dto)
        call.respondText(gsonApi.toJson(dto), ContentType.Application.Json)
    } else {
        badRequest(call, "invalid_body")
    }
}
