/*
 * Returns the signed-in user as JSON plus an effectivePlan field computed by the user store. The
 * field is added to the serialized tree, not to the user object, so an unresolved caller gets the
 * unauthorized reply instead.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/** Текущий пользователь вместе с полем effectivePlan. */
internal class CurrentUserHandler(private val users: UserStore) {
    suspend operator fun invoke(call: ApplicationCall) {
        val ctx = call.authContext(users)
        val user = ctx.user ?: return call.unauthorized()
        val effective = users.effectivePlan(user)
        val json = gsonApi.toJsonTree(user).asJsonObject.apply {
            addProperty("effectivePlan", effective)
        }
        call.respondText(gsonApi.toJson(json), ContentType.Application.Json)
    }
}
