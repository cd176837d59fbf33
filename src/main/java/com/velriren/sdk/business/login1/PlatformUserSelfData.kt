/*
 * Holds one user's session tokens and profile as a serializable record with short JSON keys.
 * fromJson parses a string into this record and attaches region info looked up by uid; it returns
 * null if anything fails. updateUser copies the tokens and their expiry times into a
 * UserDataWrapper's data, and copies the profile fields only when allowed. With withBase set,
 * updateUser reads platformInfo, so the record must come from fromJson or have platformInfo set
 * beforehand.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.ClientHolder
import com.velriren.sdk.common.util.CommonUtils
import com.velriren.sdk.common.util.JsonConvertible
import com.velriren.sdk.common.util.TimeUtil
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Serializable
data class PlatformUserSelfData(
        @SerialName("u") @JvmField val uid: String,
        @SerialName("rt") @JvmField val createTime: Long,
        @SerialName("rn") @JvmField val remember: Boolean,
        @SerialName("tk") @JvmField var token: String,
        @SerialName("te") @JvmField var tokenExpireTime: Long,
        @SerialName("it") @JvmField var idToken: String,
        @SerialName("ite") @JvmField var idTokenExpireTime: Long,
        @SerialName("n") @JvmField var name: String,
        @SerialName("p") @JvmField var photo: String,
        @SerialName("e") @JvmField var email: String,
        @SerialName("lk") @JvmField var links: String,
        @SerialName("ex") @JvmField var extra: JsonObject?,
        @SerialName("dt") @JvmField var updateTime: Long,
        @SerialName("idt") @JvmField var identityType: Int
) : JsonConvertible {
    /**
     * Not written to or read from JSON; fromJson fills it after decoding, and getPlatformInfo
     * throws if it is still null.
     */
    @Transient @JvmField var platformInfo: RegionInfo? = null

    fun getPlatformInfo(): RegionInfo = platformInfo!!

    fun getLinks(): String = links

    fun getName(): String = name

    fun getPhoto(): String = photo

    /**
     * createTime is scaled by 1000, so a stored 5 becomes 5000, treating the stored value as
     * seconds and passing milliseconds on.
     */
    fun toTokenExpiry(): RegInfo = RegInfo(createTime * 1000, false, remember)

    fun isRemember(): Boolean = remember

    fun getCreateTime(): Long = createTime

    fun getToken(): String = token

    fun getTokenExpireTime(): Long = tokenExpireTime

    fun getUid(): String = uid

    fun getEmail(): String = email

    fun getExtra(): JsonObject? = extra

    fun getUpdateTime(): Long = updateTime

    fun getIdentityType(): Int = identityType

    fun getIdToken(): String = idToken

    fun getIdTokenExpireTime(): Long = idTokenExpireTime

    // The expiry time is in seconds; the id token is still returned up to 20 seconds after it.
    fun getValidIdToken(): String? {
        val expireTime = idTokenExpireTime
        // The comparison is done in milliseconds. For example, with now() at 100,000 the threshold
        // is 80,000: an expiry of 79 gives 79,000 and returns null, while an expiry of 80 gives
        // 80,000 and returns the token.
        val threshold = TimeUtil.now() - 20 * 1000
        if (expireTime * 1000 < threshold) return null
        return idToken
    }

    fun setIdTokenExpireTime(value: Long) {
        idTokenExpireTime = value
    }

    fun setTokenExpireTime(value: Long) {
        tokenExpireTime = value
    }

    fun setLinks(value: String) {
        links = value
    }

    fun setName(value: String) {
        name = value
    }

    fun setPhoto(value: String) {
        photo = value
    }

    fun setToken(value: String) {
        token = value
    }

    fun setEmail(value: String) {
        email = value
    }

    fun setIdToken(value: String) {
        idToken = value
    }

    fun setExtra(value: JsonObject?) {
        extra = value
    }

    fun setUpdateTime(value: Long) {
        updateTime = value
    }

    fun setIdentityType(value: Int) {
        identityType = value
    }

    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    /**
     * Output uses the short serial names, the same form fromJson decodes.
     */
    override fun toString(): String = Json.encodeToString(this)

    companion object {
        @JvmStatic
        fun fromJson(customToken: String): PlatformUserSelfData? {
            try {
                val json = CommonUtils.json()
                val data = json.decodeFromString<PlatformUserSelfData>(customToken)
                val uid = data.uid
                // If no region info exists for this uid, the !! below throws, the catch absorbs
                // it, and fromJson returns null. So every returned record has platformInfo set.
                val info = PlatformInfoRepository.find(uid)
                val platformInfo = info!!
                data.platformInfo = platformInfo
                return data
            } catch (e: Throwable) {
            }
            return null
        }

        // Two-argument calls resolve to this overload, which skips the region check and always
        // copies the profile fields.
        fun updateUser(user: UserDataWrapper, data: PlatformUserSelfData) = updateUser(user, data, false)

        fun updateUser(user: UserDataWrapper, data: PlatformUserSelfData, withBase: Boolean = true) {
            val token = data.token
            // Tokens and expiry times are copied unconditionally, whatever the region outcome.
            user.data.token = token
            val tokenExpireTime = data.tokenExpireTime
            user.data.tokenExpireTime = tokenExpireTime
            val idToken = data.idToken
            user.data.idToken = idToken
            val idTokenExpireTime = data.idTokenExpireTime
            user.data.idTokenExpireTime = idTokenExpireTime
            // Profile fields are only taken over when the client accepts the data's region.
            val updateProfile = if (withBase) {
                val client = ClientHolder.client
                // Throws if platformInfo was never set, so callers passing withBase true need a
                // record from fromJson.
                val platformInfo = data.platformInfo!!
                client.containsRegion(platformInfo.region)
            } else true
            // When the region is not accepted, the user keeps its previous name, photo, email,
            // links and extra, even though the tokens above were already replaced.
            if (updateProfile) {
                val name = data.name
                user.data.name = name
                val photo = data.photo
                user.data.photo = photo
                val email = data.email
                user.data.email = email
                val links = data.links
                user.data.links = links
                val extra = data.extra
                user.data.extra = extra
            }
        }
    }
}
