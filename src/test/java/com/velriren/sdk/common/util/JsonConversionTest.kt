/*
 * Pins the JSON form of the SDK's public data classes and the JsonUtils and JsonMapUtil helpers,
 * with plain JUnit. toString, toJsonArray and toJsonElement give compact JSON that keeps nulls.
 * parse and toMap read JSON back and give null for input they can't use.
 */
package com.velriren.sdk.common.util

import com.velriren.sdk.Velriren_DataGetUser
import com.velriren.sdk.Velriren_TransferInfoOptions
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JsonConversionTest {

    @Test
    fun publicDataToJson() {
        val user = Velriren_DataGetUser("u1", "Ann", "p", null, "JP")
        assertEquals("""{"uid":"u1","displayName":"Ann","photoUrl":"p","region":null,"country":"JP"}""", user.toString())
        assertEquals("""[{"uid":"u1","displayName":"Ann","photoUrl":"p","region":null,"country":"JP"},"x",3,null]""",
            JsonUtils.toJsonArray(listOf(user, "x", 3, null)).toString())
        // A null list gives an empty array, not null.
        assertEquals("[]", JsonUtils.toJsonArray(null).toString())
        assertEquals("""{"a":[true,1.5],"b":{"c":null}}""",
            JsonUtils.toJsonElement(mapOf("a" to listOf(true, 1.5), "b" to mapOf("c" to null))).toString())
    }

    @Test
    fun publicOptionsFromJson() {
        assertEquals(Velriren_TransferInfoOptions("r", "7", true),
            Velriren_TransferInfoOptions.parse("""{"roleName":"r","roleId":"7","force":true,"extra":1}"""))
        assertNull(Velriren_TransferInfoOptions.parse("""{"roleName":"r"}"""))

        // As Velriren_ChargeOptions.parse reads its fields.
        assertNull(JsonMapUtil.toMap("[1]"))
        assertNull(JsonMapUtil.toMap("not json"))
        val map = JsonMapUtil.toMap("""{"productId":"p","roleLevel":"12","serverId":5,"ext":null}""")!!
        // Reads are loose about type: the string 12 gives 12L, the number 5 gives the string 5,
        // and a JSON null and a missing key both give null.
        assertEquals(12L, JsonUtils.getLong(map, "roleLevel"))
        assertEquals("5", JsonUtils.getString(map, "serverId"))
        assertNull(JsonUtils.getString(map, "ext"))
        assertNull(JsonUtils.getString(map, "roleId"))
        assertEquals(mapOf("n" to 2L, "s" to "2", "l" to listOf(1.5, false)),
            JsonUtils.toDataAuto(JsonMapUtil.toMap("""{"n":2,"s":"2","l":[1.5,false]}""")!!))
        assertEquals("2", JsonUtils.asString(JsonPrimitive(2)))
    }
}
