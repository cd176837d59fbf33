/*
 * Carries a role name, a role id and a force flag, which parse decodes from JSON using the shared
 * CommonUtils settings.
 */
package com.velriren.sdk

import com.velriren.sdk.common.util.CommonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

@Serializable
data class Velriren_TransferInfoOptions(
    val roleName: String,
    val roleId: String,
    val force: Boolean
) {
    companion object {
        @JvmStatic
        fun parse(s: String): Velriren_TransferInfoOptions? {
            return try {
                // Because the serializer is nullable, a literal JSON null yields null. Any
                // decoding failure is caught and also yields null.
                CommonUtils.json().decodeFromString(serializer().nullable, s)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
