/*
 * Maps each result to the string resource that describes it. The ordinal is also the numeric code
 * sent in replies, so entries must keep their order. Appending a new entry at the end leaves every
 * earlier code as it was.
 */
package com.velriren.sdk.business

import com.velriren.sdk.R

/**
 * Replies carry the ordinal as resultCode; callers get textId's string (velriren_res_text_*) as the
 * message. An ordinal out of range (NO_EVENT) reads as Unknown.
 */
enum class ResultCode(val textId: Int) {
    /**
     * Success is 0, Fail is 1 and Unknown is 2. AdSettings answers with Success.ordinal and
     * Fail.ordinal.
     */
    Success(R.string.velriren_res_text_success),
    Fail(R.string.velriren_res_text_fail),
    Unknown(R.string.velriren_res_text_unknown),
    NotReady(R.string.velriren_res_text_not_ready),
    LoginCancel(R.string.velriren_res_text_login_cancel),
    LoginFail(R.string.velriren_res_text_login_fail),
    /**
     * Uses the same text as ChargeNotSupport, so these two codes read the same to the user.
     */
    LoginNoSupport(R.string.velriren_res_text_not_support),
    LoginFailAccountNotExistOrPwdError(R.string.velriren_res_text_login_fail_not_exist),
    LoginFailAccountAlreadyExists(R.string.velriren_res_text_account_already_exists),
    LoginFailAccountFormatError(R.string.velriren_res_text_account_account_format_error),
    LoginFailPasswordFormatError(R.string.velriren_res_text_account_pwd_format_error),
    LinkAlready(R.string.velriren_res_text_link_already),
    LinkTypeInValid(R.string.velriren_res_text_link_type_invalid),
    ChargeProductFail(R.string.velriren_res_text_charge_product_fail),
    ChargeProductError(R.string.velriren_res_text_charge_product_error),
    ChargeOrderFail(R.string.velriren_res_text_charge_order_fail),
    ChargeTransactionPending(R.string.velriren_res_text_charge_transaction_pending),
    ChargeTransactionCancel(R.string.velriren_res_text_charge_transaction_cancel),
    ChargeTransactionFail(R.string.velriren_res_text_charge_transaction_fail),
    ChargeTransactionInvalid(R.string.velriren_res_text_charge_transaction_invalid),
    ChargeTransactionOwned(R.string.velriren_res_text_charge_transaction_owned),
    /**
     * Uses the generic time-out string rather than a charge-specific one.
     */
    ChargeTransactionTimeout(R.string.velriren_res_text_time_out),
    ChargeNotSupport(R.string.velriren_res_text_not_support),
    ChargeParamsError(R.string.velriren_res_text_params_error),
    ChargeNotifyDelay(R.string.velriren_res_text_charge_notify_delay),
    ChargeNotItemRestored(R.string.velriren_res_text_charge_not_item_restore),
    /**
     * These entries also take ordinals, so a result inserted above them renumbers them.
     */
    UIExitTitle(R.string.velriren_res_text_ui_exit_title),
    UIExitContent(R.string.velriren_res_text_ui_exit_content),
    UIButtonOK(R.string.velriren_res_text_ui_button_ok),
    UIButtonCancel(R.string.velriren_res_text_ui_button_cancel),
    UIDownloadFromAppStore(R.string.velriren_res_text_ui_download_from_app_store),
}
