package com.velriren.sdk.common

/**
 * A named error for ErrorReporter.report: code names what failed, msg adds the details.
 */
class ErrorEvent(val code: String, val msg: String = "") : Exception(if (msg.isEmpty()) code else "$code,$msg")
