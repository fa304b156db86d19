// Stand-in for Huawei Account Kit sign-in parameters (com.huawei.hms:hwid), not served here: only
// the members the project calls.
package com.huawei.hms.support.account.request

class AccountAuthParams internal constructor(val scopes: Set<String>) {
    companion object {
        @JvmField
        val DEFAULT_AUTH_REQUEST_PARAM = AccountAuthParams(setOf("openid"))
    }
}

class AccountAuthParamsHelper(params: AccountAuthParams) {
    private val scopes = params.scopes.toMutableSet()

    fun setIdToken() = apply { scopes += "idtoken" }

    fun setEmail() = apply { scopes += "email" }

    fun createParams() = AccountAuthParams(scopes)
}
