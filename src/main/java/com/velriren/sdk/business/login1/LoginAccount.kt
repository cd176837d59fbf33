/*
 * Lists the login types by their lowercase names; fromString maps a name back to its type.
 */
package com.velriren.sdk.business.login1

/**
 * The login types. A name is the string the config's login types, the server's "type" and the
 * links list use, and the suffix of its login dialog button (velriren_res_login_button_<name>).
 */
enum class LoginAccount {
    guest,
    gg,
    fb,
    transfer,
    account,
    huawei;

    /**
     * Names are matched exactly and with case: "gg" finds gg, while "GG" finds nothing.
     */
    companion object {
        /** The type named s, or null when no type has that name. */
        @JvmStatic
        fun fromString(s: String): LoginAccount? = entries.firstOrNull { it.name == s }
    }
}
