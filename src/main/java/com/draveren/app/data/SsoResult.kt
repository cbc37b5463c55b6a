package com.draveren.app.data

/** Parsed result of a `draveren://sso?code=…` / `?error=…` callback. */
data class SsoResult(val code: String?, val error: String?)
