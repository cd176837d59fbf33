/*
 * Stateless identity helpers; echoList returns the very list instance it receives.
 */
package com.velriren.sdk.business.charge

// Returns the arguments unchanged.
object Passthrough {
    fun passthrough(p: String): String = p
    fun echoList(list: List<String>): List<String> = list
    fun echoCopy(p: String): String = p
}
