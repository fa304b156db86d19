// Stand-in for Huawei Account Kit's sign-in service (com.huawei.hms:hwid), not served here: only
// the members the project calls.
package com.huawei.hms.support.account.service

import android.content.Intent
import com.huawei.hms.support.account.request.AccountAuthParams

class AccountAuthService(private val params: AccountAuthParams) {
    val signInIntent: Intent
        get() = Intent("com.huawei.hms.account.signIn").putExtra("scopes", params.scopes.toTypedArray())
}
