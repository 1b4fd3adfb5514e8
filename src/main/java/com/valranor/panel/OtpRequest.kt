package com.valranor.panel

/** OTP request. */
data class OtpRequest(val requestId: String, val phone: String, val createdAtMs: Long)
