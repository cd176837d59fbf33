/*
 * Starts the SDK's event queue once, with a fixed set of managers: the init handler, login, push,
 * the handlers the config adds, charging and ads. Callers share one instance through the lazy
 * companion value.
 */
package com.velriren.sdk.business.init

import com.velriren.sdk.SdkConfig
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.ad1.AdSettings
import com.velriren.sdk.business.charge.ChargeManager
import com.velriren.sdk.business.login1.LoginManager
import com.velriren.sdk.common.event.EventBus
import kotlinx.atomicfu.atomic

/** The SDK's start (NativeInitializer.startInit): every EventManager is attached and the queue starts, once. */
class InitController {
    private val started = atomic(false)

    fun start() {
        // compareAndSet lets only the first caller through, even when two threads call at once;
        // every later call returns without registering the managers again.
        if (!started.compareAndSet(false, true)) return
        EventBus.start(
            InitEventHandler(),
            LoginManager.loginManager,
            SdkCore.pushManager.value,
            *SdkConfig.getEventHandlers(),
            ChargeManager(),
            AdSettings,
        )
    }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so every caller gets the same InitController.
         */
        @JvmStatic
        val instanceLazy: Lazy<InitController> = lazy { InitController() }
    }
}
