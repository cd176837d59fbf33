package com.velriren.sdk.business.ad1

/**
 * A show of a fullscreen ad for the scene pname; fn gets the result (code 1 shown, 0 not) once.
 */
class AdShowRequest(
    val pname: String,
    val fn: (code: Int, msg: String, data: String) -> Unit,
    val isTest: Boolean = false,
)
