/*
 * Applies profile changes for the signed-in user from a JSON body, in a fixed order: theme, then
 * locale, then name, email and position. Each store call that returns a user replaces the one kept
 * for the reply. The reply is therefore the last successful update, with its effectivePlan added.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * PATCH — changes the theme, locale and (when given) profile fields.
 * Body: { "themePreference"?, "locale"?, "name"?, "email"?, "position"? }.
 * Returns the user dto with effectivePlan.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.updateProfile(users: UserStore) {
    val ctx = authContext(call, users)
    val user = ctx.user ?: return unauthorized(call)
    val body = parseBody(call.receiveText())

    var updated = user
    // A blank theme or locale is skipped rather than sent to the store.
    body.getAsJsonPrimitive("themePreference")?.asString
        ?.takeIf { it.isNotBlank() }?.let { tag ->
            users.updateTheme(user.id, tag)?.let { updated = it }
        }
    body.getAsJsonPrimitive("locale")?.asString
        ?.takeIf { it.isNotBlank() }?.let { loc ->
            users.updateLocale(user.id, loc)?.let { updated = it }
        }
    // Profile edit (name/email/position) — only the fields given are passed on.
    val newName = body.getAsJsonPrimitive("name")?.asString
    val newEmail = body.getAsJsonPrimitive("email")?.asString
    val newPosition = body.getAsJsonPrimitive("position")?.asString
    // Unlike theme and locale, blank strings here are passed on; only absent fields become null.
    if (newName != null || newEmail != null || newPosition != null) {
        val patched = users.updateProfile(user.id, newName, newEmail, newPosition)
        // A null result keeps whatever the theme or locale step produced.
        if (patched != null) updated = patched
    }

    val tree = gsonApi.toJsonTree(updated).asJsonObject
    // The plan is computed from the latest user, so it reflects every update made above.
    tree.addProperty("effectivePlan", users.effectivePlan(updated))
    call.respondText(
        gsonApi.toJson(tree),
        ContentType.Application.Json,
    )
}
