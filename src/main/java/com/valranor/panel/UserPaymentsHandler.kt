/*
 * Lists only the caller's own payments as JSON, filtered by the resolved user's id. An unresolved
 * caller gets the unauthorized reply, and no payments are read.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/** Платежи текущего пользователя. */
internal class UserPaymentsHandler(
    private val users: UserStore,
    private val payments: DemoPaymentsStore,
) {
    suspend operator fun invoke(call: ApplicationCall) {
        val ctx = call.authContext(users)
        val user = ctx.user ?: return call.unauthorized()
        call.respondText(gsonApi.toJson(payments.listForUser(user.id)), ContentType.Application.Json)
    }
}
