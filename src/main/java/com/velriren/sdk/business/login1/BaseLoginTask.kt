/*
 * Defines the shared base for login flows: subclasses supply the session, login, switch, resume
 * and logout operations, while doRequestUserInfo fetches user info for a uid. It registers a
 * counted observer on the event queue and passes the observer's id to
 * LoginManager2.requestUserInfo as the event type. When that event arrives, onUserInfoResult
 * copies the returned RegionInfo into the account and the SDK session.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.business.HashedText
import com.velriren.sdk.business.SdkCore

abstract class BaseLoginTask {
  val logger = Logger2(this::class)

  fun doRequestUserInfo(
    uid: String,
    account: Account? = null,
    params: HashedText? = null
  ) {
    // The id returned here is the event type LoginManager2 posts its reply under, which ties that
    // reply to this call.
    val filterId =
      EventBus.getEventQueue().addCountedObserver(1) { id, data: Any?, context ->
        onUserInfoResult(account, id, data, context)
      }
    // Int.MAX_VALUE is passed as the retry count, and the caller's params are nested under the
    // "data" key.
    LoginManager2().requestUserInfo(
      uid, mapOf("data" to params), Int.MAX_VALUE,
      filterId)
  }

  abstract fun getCurrentSession(): Account?
  abstract fun login(priorType: LoginAccount?, withDialog: Boolean)
  abstract fun switchAccount(priorType: LoginAccount?)
  abstract fun loginWithSession(session: Account, flag: Boolean)
  abstract fun resumeLogin(flag: Boolean)
  abstract fun logout(force: Boolean, callback: (Boolean)
  -> Unit)
  abstract fun getCachedInfo(): LoginManager
  companion object {

    private fun onUserInfoResult(
      account: Account?,
      id: Int,
      data: Any?,
      context: EventHandlerContext
    ) {
      if (data == null) return
      // The session is updated only together with the account.
      if (account != null) {
        // The cast relies on a non-null reply being a RegionInfo, since the failure paths post
        // null and return above.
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
