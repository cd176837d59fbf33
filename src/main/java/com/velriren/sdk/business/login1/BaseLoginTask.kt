package com.velriren.sdk.business.login1

import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.business.RequestData
import com.velriren.sdk.business.SdkCore

abstract class BaseLoginTask {
  val logger = Logger2(this::class)

  fun doRequestUserInfo(
    uid: String,
    account: Account? = null,
    params: RequestData? = null
  ) {
    // The listener is attached before the request starts, and its id is passed as eventType so the
    // result is routed to it.
    val filterId =
      EventBus.eventQueue().attach(1) { id, data, context ->
        onUserInfoResult(account, id, data, context)
      }
    LoginManager2().requestUserInfo(
      uid, mapOf("data" to params), Int.MAX_VALUE,
      filterId)
  }

  abstract fun getCurrentSession(): Account
  abstract fun login(account: LoginAccount)
  abstract fun switchAccount(account: LoginAccount, flag: Boolean)
  abstract fun setSessionFlag(session: Account, flag: Boolean)
  abstract fun logout(flag: Boolean)
  abstract fun checkLogin(force: Boolean, callback: (Boolean)
  -> Unit)
  abstract fun getCachedInfo(): LoginManager3
  companion object {

    private fun onUserInfoResult(
      account: Account?,
      id: Int,
      data: Any?,
      context: EventHandlerContext
    ) {
      // Null means disabled, failed or user changed; nothing is applied.
      if (data == null) return
      // A locked profile is left untouched, and the session is updated only together with the
      // account.
      if (account != null && !account.getProfile().isLocked()) {
        val regionInfo = data as RegionInfo
        account.setState(
          regionInfo
        )
        SdkCore.session.update(
          regionInfo
        )
      }
    }
  }
}
