/*
 * Holds demo one-time-code requests in memory. create must run for a phone before verify can
 * succeed, and verify then only compares the code with acceptedCode.
 */
package com.valranor.panel

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Demo OTP: requests are kept in memory, and the only accepted code is [acceptedCode]. */
class OtpStore {
    val acceptedCode: String = "1234"

    private val requests = ConcurrentHashMap<String, OtpRequest>()

    fun create(phone: String): OtpRequest {
        val req = OtpRequest(requestId = UUID.randomUUID().toString(), phone = phone, createdAtMs = System.currentTimeMillis())
        // Keyed by phone, so a new request replaces the previous one for that phone.
        requests[phone] = req
        return req
    }

    /** True only when a code was requested for [phone] and [code] is the demo code. */
    fun verify(phone: String, code: String): Boolean = requests.containsKey(phone) && code == acceptedCode
}
