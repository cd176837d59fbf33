/*
 * Stops the process through exitProcess with status 0, so code after a call never runs.
 */
package com.velriren.sdk.common.util

import kotlin.system.exitProcess

/** Ends the app's process. */
fun exit() {
    exitProcess(0)
}
