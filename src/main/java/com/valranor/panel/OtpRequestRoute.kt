/*
 * Starts a phone login by reading a JSON body and normalizing its phone. It rejects the phone
 * unless it begins with "+", then creates an OTP request and returns its requestId.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.otpRequestRoute(
    otp: OtpStore,
) {
    val raw = call.receiveText()
    val jo = parseBody(raw)
    // A missing phone field becomes an empty string, which fails the blank check below with
    // phone_required.
    val phone = normalizeAuthPhone(jo.getAsJsonPrimitive("phone")?.asString.orEmpty())
    if (phone.isBlank() ||
        !phone.startsWith("+")
    ) {
        return badRequest(call, "phone_required")
    }
    val req = otp.create(phone)
    val out = JsonObject().apply {
        addProperty("requestId", req.requestId)
        addProperty("hint", "Демо: введите код ${otp.acceptedCode}")
    }
    call.respondText(
        gsonApi.toJson(out),
        ContentType.Application.Json,
    )
}
