package com.velriren.sdk.business.login1

import android.app.Application
import com.velriren.sdk.Velriren_DataTransferInfo
import com.velriren.sdk.Velriren_TransferInfoOptions
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransferTest {

    private fun info(force: Boolean): Velriren_DataTransferInfo {
        val answer = call(EventType.TransferGet, Velriren_TransferInfoOptions("Hero", "r1", force))
        assertEquals(1, answer.code)
        return answer.data as Velriren_DataTransferInfo
    }

    @Test
    fun transferInfoIsKeptUntilForcedAnew() {
        LoginTestSupport.start("login_types" to "guest")
        assertEquals(1, call(EventType.Login).code)
        LoginTestSupport.awaitSession()
        val first = info(false)
        assertEquals(first, info(false))
        assertNotEquals(first.transferId, info(true).transferId)
    }

    @Test
    fun transferLoadGivesWhatTransferSaveKept() {
        LoginTestSupport.start("login_types" to "guest")
        assertEquals(Answer(0, text(ResultCode.Fail), ""), call(EventType.TransferLoad))
        assertEquals(Answer(1, text(ResultCode.Success), null), call(EventType.TransferSave, "id-1,pwd-1"))
        assertEquals(Answer(1, text(ResultCode.Success), "id-1,pwd-1"), call(EventType.TransferLoad))
    }
}
