/*
 * Runs custom login paths through LoginTestSupport: a Facebook login cancelled once, a stored
 * session whose id token has expired, and account and transfer logins entered through an outside
 * UI built on LoginCallbackContract. call posts an event and returns its Answer, while await pumps
 * until a condition holds; toasts and the Results list show how each UI entry ended.
 */
package com.velriren.sdk.business.login1

import android.app.Application
import com.velriren.backend.BackendState
import com.velriren.backend.LoginRoutes
import com.velriren.sdk.Velriren_DataLogin
import com.velriren.sdk.Velriren_DataTransferInfo
import com.velriren.sdk.Velriren_TransferInfoOptions
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.LangException
import com.velriren.sdk.business.LoginCallbackContract
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.login1.LoginTestSupport.await
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.text
import com.velriren.sdk.business.mudi.NoopLoginCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomLoginTest {

    /**
     * Only for answers whose data is a Velriren_DataLogin; any other data throws
     * ClassCastException.
     */
    private fun uid(answer: Answer) = (answer.data as Velriren_DataLogin).uid

    @Test
    fun facebookCancelIsLoginCancelThenItLogsIn() {
        // The pairs are this test's server config, so fb is among the allowed login types.
        LoginTestSupport.start("login_types" to "guest,fb")
        // Only the next login is cancelled, so the second call below logs in.
        com.facebook.login.LoginManager.getInstance().cancelNextLogIn()
        assertEquals(Answer(0, text(ResultCode.LoginCancel), null), call(EventType.Login, "fb"))
        assertEquals(1, call(EventType.Login, "fb").code)
        assertEquals(listOf("fb"), LoginTestSupport.manager.currentUser!!.permissions)
    }

    @Test
    fun theStoredSessionRefreshesAnExpiredIdToken() {
        LoginTestSupport.start("login_types" to "guest")
        // A negative lifetime makes every id token the backend issues already expired, so the
        // later token login has to refresh it.
        LoginRoutes.idTokenSeconds = -60
        val first = call(EventType.Login, "guest")
        // The app starts again: a new manager, the same stored session.
        val restarted = LoginTestSupport.restart()
        val again = call(EventType.Login, "token")
        assertEquals(uid(first), uid(again))
        // Same uid, new sid: the refresh opened a new session for the same account, and the one
        // login request recorded has type token.
        assertNotEquals((first.data as Velriren_DataLogin).sid, (again.data as Velriren_DataLogin).sid)
        assertEquals("token", BackendState.received("/sdk/user1/login").single().params["type"])
        assertEquals(uid(first), restarted.currentUser!!.getUid())
    }

    /** An outside UI layer (the contract's login hooks) entering what it is given. */
    private class EnteringUi(val transfer: Pair<String, String>? = null) : LoginCallbackContract by NoopLoginCallback {
        /**
         * Kept from requestLogin so the test can enter credentials as if typed: the pair is id and
         * password, the Boolean asks to register, and the last function receives the outcome.
         */
        var entry: ((Pair<String, String>, Boolean, (Boolean) -> Unit) -> Unit)? = null
        override fun isUiSupported() = true
        override fun requestLogin(fn: (Pair<String, String>, Boolean, (Boolean) -> Unit) -> Unit): Boolean {
            entry = fn
            return true
        }
        /**
         * Used only by the instance built with a transfer pair; it checks that id and password
         * with the server.
         */
        override fun showUi(fn: (TransferManager.CheckData?) -> Unit) =
            TransferManager.checkTransfer(transfer!!.first, transfer.second) { _, data -> fn(data) }
        /**
         * Role login succeeds only for role name Hero, the name the transfer code below is created
         * with.
         */
        override fun login(roleId: String, roleName: String, fn: (Boolean) -> Unit) = fn(roleName == "Hero")
    }

    /**
     * Collects every (data, error) the logins call back; uid reads the custom_token of the latest
     * data.
     */
    private class Results : (Map<String, String>?, Throwable?) -> Unit {
        val list: MutableList<Pair<Map<String, String>?, Throwable?>> = Collections.synchronizedList(mutableListOf())
        override fun invoke(data: Map<String, String>?, error: Throwable?) { list += data to error }
        fun uid() = PlatformUserSelfData.fromJson(list.last().first!!["custom_token"]!!)!!.uid
    }

    @Test
    fun credentialsFromAnOutsideUiAreCheckedByTheServer() {
        LoginTestSupport.start("login_types" to "guest,account,transfer")
        val ui = EnteringUi()
        val results = Results()
        AccountLogin.loginWithUi(ui, results)
        fun enter(id: String, pwd: String, register: Boolean) = ui.entry!!(id to pwd, register) {}
        // Id ab is refused with the format-error toast; a valid id then registers, and later
        // logins need its password.
        enter("ab", "secret12", true)
        await("format") { ShadowToast.getTextOfLatestToast() == text(ResultCode.LoginFailAccountFormatError) }
        enter("player_one", "secret12", true)
        await("registered") { results.list.isNotEmpty() }
        val player = results.uid()
        enter("player_one", "wrong-pwd", false)
        await("wrong password") { ShadowToast.getTextOfLatestToast() == text(ResultCode.LoginFailAccountNotExistOrPwdError) }
        enter("player_one", "secret12", false)
        await("login") { results.list.size == 2 }
        assertEquals(player, results.uid())
        // Empty id and password count as a cancel: the third result carries a LangException with
        // LoginCancel.
        enter("", "", false)
        assertEquals(ResultCode.LoginCancel, (results.list[2].second as LangException).langText)

        // A transfer code getTransferInfo gave: a wrong password is refused, the right one logs in to its account.
        assertEquals(1, call(EventType.Login, "guest").code)
        LoginTestSupport.awaitSession()
        val code = call(EventType.TransferGet, Velriren_TransferInfoOptions("Hero", "r1", false)).data as Velriren_DataTransferInfo
        val errors = Collections.synchronizedList(mutableListOf<Throwable?>())
        // nope is a wrong password for a real transfer id; the error's message is the
        // not-exist-or-wrong-password text.
        TransferManager.checkTransfer(code.transferId, "nope") { error, _ -> errors += error }
        await("wrong code") { errors.isNotEmpty() }
        assertEquals(text(ResultCode.LoginFailAccountNotExistOrPwdError), errors.single()!!.message)
        // showUi checks the right pair and login picks role Hero, so the fourth result is the
        // account that is now current.
        TransferManager.loginViaUi(EnteringUi(code.transferId to code.transferPwd), results)
        await("transfer login") { results.list.size == 4 }
        assertEquals(LoginTestSupport.manager.currentUser!!.getUid(), results.uid())
    }
}
