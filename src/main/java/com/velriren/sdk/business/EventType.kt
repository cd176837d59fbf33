/*
 * Lists the event ids in a fixed order. An id is the entry's ordinal, so inserting, removing or
 * reordering an entry shifts every later id, and ResultCodes' extra ids with them.
 */
package com.velriren.sdk.business

/**
 * The ids on EventBus: each entry's ordinal is its event id (EventQueue keeps ids in 0..9999).
 * Lifecycle events first, then the calls in the order Velriren_SDK makes them, each followed by
 * the internal events of its area. ResultCodes puts its extra ids right after this list.
 */
enum class EventType {
    OnCreate,
    OnResume,
    OnBecomeActive,
    Init,
    FAIDReady,
    Login,
    SetRegion,
    CanLogout,
    Logout,
    LogoutNonUI,
    BanUser,
    ShowAccountCenter,
    Charge,
    ChargeSetCallback,
    ChargeFinished,
    ChargeProducts,
    ChargeProductTypes,
    ChargeRecovery,
    ChargeTransactions,
    ChargeUnfinish,
    ChargeBonus,
    ChargeGoogleFirstRecoverySuccess,
    ManageSubscriptions,
    CustomerEvent,
    PushRoleData,
    RequestView,
    StoreGuide,
    TransferGet,
    SwitchAccount,
    Unlink,
    Link,
    TransferSave,
    TransferLoad,
    AbtestConfig,
    AbtestConfigStop,
    SocialShare,
    LeaderboardQuery,
    LeaderboardScore,
    LeaderboardQueryInit,
    LeaderboardUserUpdate,
    CustomerService,
    CustomerServiceDot,
    AdAppOpenPreload,
    AdAppOpenShow,
    AdAppOpenStop,
    AdInterPreload,
    AdInterShow,
    AdRewardPreload,
    AdRewardShow,
    AdBannerShow,
    AdBannerHide,
    AdBannerInit;

    companion object {
        @JvmStatic
        val eventTypes: List<EventType> = entries
    }
}
