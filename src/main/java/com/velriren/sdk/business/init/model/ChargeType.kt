/*
 * Names the kinds of popup checks, each with the lowercase label that PopupManager sends as its
 * type.
 */
package com.velriren.sdk.business.init.model

/**
 * Kind of a popup check (the image popups of BusinessUtil.loadAndChargeImage); label() is the
 * type name the popup events carry.
 */
enum class ChargeType(private val text: String) {
    CHARGE("pay"),
    LOGIN("login"),
    HEAR_BEAT("online"),
    REVIEW("review");

    fun label(): String = text
}
