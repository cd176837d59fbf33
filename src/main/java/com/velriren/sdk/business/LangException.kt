package com.velriren.sdk.business

/**
 * A failure the user is told about: [langText] is the result code whose localized text explains it.
 */
class LangException(val langText: ResultCode) : Exception(langText.name)
