/*
 * Creates a payment for the caller. It resolves the user, then reads and parses the request body
 * into a payment owned by that user. It sets the payment's outcome from payMode, stores it, and
 * echoes it back as JSON.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText

/**
 * Создаёт демо-платёж текущего пользователя: в режиме `random` примерно четверть
 * платежей отклоняется, в остальных режимах результат всегда SUCCESS.
 */
internal class CreatePaymentHandler(
    private val users: UserStore,
    private val payMode: String,
    private val payments: DemoPaymentsStore,
) {
    suspend operator fun invoke(call: ApplicationCall) {
        val ctx = call.authContext(users)
        val user = ctx.user ?: return call.unauthorized()
        val text = call.receiveText()
        val body = parseBody(text)
        val dto = demoPaymentFromJson(body, user.id)
            ?: return call.badRequest("invalid_body")
        // Math.random() returns a value in [0, 1), so values up to 0.25 give DECLINE (for example
        // 0.2) and higher values give SUCCESS (for example 0.7). Any mode other than "random"
        // never declines.
        val result = when (payMode) {
            "random" -> if (Math.random() > 0.25) "SUCCESS" else "DECLINE"
            else -> "SUCCESS"
        }
        val final = dto.copy(
            result = result,
            resultReason = if (result == "DECLINE") "Случайный отказ (демо-режим)" else ""
        )
        payments.add(final)
        call.respondText(gsonApi.toJson(final), ContentType.Application.Json)
    }
}
