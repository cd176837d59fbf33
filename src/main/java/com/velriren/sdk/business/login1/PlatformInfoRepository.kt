/*
 * Reads a region from a user id's first two characters, and maps an account token to its uid, with
 * no network call.
 */
package com.velriren.sdk.business.login1

/**
 * What the client can tell of a server user from its ids alone. The user ids of a regional server
 * begin with its two-letter region code (as its order numbers do); other ids name no region, and
 * their requests go to the default host.
 */
object PlatformInfoRepository {
    /** The region of user uid (the country is not known from the id); null for an empty uid. */
    fun find(uid: String): RegionInfo? {
        if (uid.isEmpty()) return null
        // take(2) keeps a one-character uid whole, which then fails the length check. So "us123"
        // gives region "us", while "1a23" and "u" give a RegionInfo with a null region. Any
        // Unicode letter passes, and case is kept.
        val prefix = uid.take(2)
        return RegionInfo(prefix.takeIf { it.length == 2 && it.all(Char::isLetter) }, null)
    }

    /** The uid an account token stands for (an account's token is its uid); null when empty. */
    fun toUid(token: String): String? = token.ifEmpty { null }
}
