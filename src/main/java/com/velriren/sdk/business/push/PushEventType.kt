/*
 * The four kinds of event that every tracker is handed.
 */
package com.velriren.sdk.business.push

/** What [PushDispatcher] hands to every tracker: sign-up, login, ad revenue, ad click. */
enum class PushEventType {
    Reg,
    Login,
    AdRevenue,
    AdClick,
}
