/*
 * Serves every stored payment as one JSON response, with no user lookup; the store's raw text is
 * sent as is, without being parsed or re-serialized.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/** Все сохранённые платежи в виде raw-JSON. */
internal class AllPaymentsRawHandler(private val payments: DemoPaymentsStore) {
    suspend operator fun invoke(call: ApplicationCall) =
        call.respondText(payments.readAllRaw(), ContentType.Application.Json)
}
