/*
 * Ktor handler that checks a one-time code for a phone number, then signs in the matching user or
 * registers a new one. It replies with a session token and the user as JSON. The phone is
 * normalized once and that same value is used for verification, lookup and the new record.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

suspend fun PipelineContext<Unit, ApplicationCall>.verifyOtp(
    otp: OtpStore,
    users: UserStore
) {
    val body = parseBody(context.receiveText())
    val phone = normalizeAuthPhone(body.getAsJsonPrimitive("phone")?.asString.orEmpty())
    // A missing code becomes the empty string and still goes to verification.
    val code = body.getAsJsonPrimitive("code")?.asString?.trim().orEmpty()

    // On failure it replies 401 "otp_invalid", and no user or session is created.
    if (!otp.verify(phone, code)) {
        return context.respondText(
            """{"error":"otp_invalid"}""",
            ContentType.Application.Json,
            HttpStatusCode.Unauthorized
        )
    }

    // Unknown phone: register a new pending AGENT from the request fields; the role is not taken
    // from the request.
    val user = users.findByPhone(phone) ?: run {
        // A missing or blank name falls back to the default.
        val name = body.getAsJsonPrimitive("name")?.asString?.trim().orEmpty().ifBlank { "Новый агент" }
        val role = "AGENT"
        // A missing or blank email is stored as null.
        val email = body.getAsJsonPrimitive("email")?.asString?.trim()?.ifBlank { null }
        // Unlike email, a missing agency is stored as an empty string.
        val agency = body.getAsJsonPrimitive("agency")?.asString.orEmpty()
        val createdAt = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
        // The run block's result is whatever upsertRuntimeUser returns, and that becomes the user.
        users.upsertRuntimeUser(
            UserDto(
                id = "user-${UUID.randomUUID()}",
                phone = phone,
                name = name,
                email = email,
                role = role,
                agency = agency,
                verificationStatus = "PENDING",
                createdAtIso = createdAt
            )
        )
    }

    val session = users.createSession(user.id)
    val response = JsonObject().apply {
        addProperty("token", session.token)
        add("user", gsonApi.toJsonTree(user))
    }
    context.respondText(gsonApi.toJson(response), ContentType.Application.Json)
}
