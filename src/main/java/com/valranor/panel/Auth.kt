/*
 * Turns a Ktor call into the caller's identity and sends the panel's JSON error replies.
 * bearerToken reads a token from the request, and authContext resolves it through
 * UserStore.userByToken into an AuthContext. Handlers then check the user with userHasAnyRole
 * against role sets such as ROLES_ALL, or stop early with one of the error helpers. Every error
 * reply has the body {"error":"code"} and the matching status.
 */
package com.valranor.panel

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/** Все известные роли пользователей. */
val ROLES_ALL = setOf(
    "AGENT",
    "AGENCY_LEAD",
    "DEVELOPER",
    "MODERATOR",
    "INVESTOR",
)

fun ApplicationCall.bearerToken(): String? {
    // Checks Authorization, then X-Auth-Token, then the token query parameter; the first present
    // value wins even if blank.
    val h = request.headers["Authorization"] ?: request.headers["X-Auth-Token"]
        ?: request.queryParameters["token"]
        ?: return null
    // Trimming first lets a padded value still match the prefix: "  bearer abc " becomes "bearer
    // abc", and substring(7) plus trim leave "abc". A value such as "Basic xyz" is returned whole.
    val trimmed = h.trim()
    // Strips a case-insensitive "Bearer " prefix (7 characters); any other value is returned as
    // the token itself.
    return if (trimmed.startsWith("Bearer ", true)) trimmed.substring(7).trim() else trimmed
}

fun ApplicationCall.authContext(users: UserStore): AuthContext {
    val tok = bearerToken()
    val user = users.userByToken(tok)
    // The token is kept even when no user matches it, so a context can carry a token with a null
    // user.
    return AuthContext(user = user, token = tok)
}

suspend fun ApplicationCall.unauthorized() {
    respondText("""{"error":"unauthorized"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
}

suspend fun ApplicationCall.forbidden(reason: String = "forbidden") {
    respondText("""{"error":"$reason"}""", ContentType.Application.Json, HttpStatusCode.Forbidden)
}

suspend fun ApplicationCall.badRequest(reason: String = "bad_request") {
    respondText("""{"error":"$reason"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
}

suspend fun ApplicationCall.notFound() {
    respondText("""{"error":"not_found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
}

/**
 * The match is exact and case-sensitive, so a role of "agent" is not in ROLES_ALL.
 */
fun userHasAnyRole(user: UserDto?, roles: Set<String>): Boolean {
    // False for a null user or a user without a role.
    val role = user?.role ?: return false
    return role in roles
}

// Call-first forms of the helpers above, as most handlers call them.
@JvmName("bearerTokenOf")
fun bearerToken(call: ApplicationCall): String? = call.bearerToken()

@JvmName("authContextOf")
fun authContext(call: ApplicationCall, users: UserStore): AuthContext = call.authContext(users)

@JvmName("unauthorizedOf")
suspend fun unauthorized(call: ApplicationCall) = call.unauthorized()

@JvmName("forbiddenOf")
suspend fun forbidden(call: ApplicationCall, reason: String = "forbidden") = call.forbidden(reason)

@JvmName("badRequestOf")
suspend fun badRequest(call: ApplicationCall, reason: String = "bad_request") = call.badRequest(reason)

@JvmName("notFoundOf")
suspend fun notFound(call: ApplicationCall) = call.notFound()
