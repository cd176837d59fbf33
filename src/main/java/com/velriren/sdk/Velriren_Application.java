/*
 * Application entry point: onCreate logs through SafeDK and runs its pre-create hook, then
 * applicationOnCreate calls the framework onCreate and registers PushHeartBeat.
 */
package com.velriren.sdk;

public class Velriren_Application extends android.app.Application{@Override public void onCreate(){com.safedk.android.utils.Logger.d("SafeDK|SafeDK: App> Lcom/velriren/sdk/Velriren_Application;->onCreate()V");com.safedk.android.internal.DexBridge.appClassOnCreateBefore(this);Velriren_Application.applicationOnCreate(this);}private void superOnCreate(){super.onCreate();}/**
     * Runs the framework onCreate, then initializes the SDK.
     */
    public static void applicationOnCreate(Velriren_Application application){
        // A static method can't call super, hence the superOnCreate bridge.
        application.superOnCreate();
        com.velriren.sdk.business.init.PushHeartBeat.Companion.register(application);
    }
}
