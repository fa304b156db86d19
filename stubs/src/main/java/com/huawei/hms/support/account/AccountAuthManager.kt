// Stand-in for Huawei Account Kit sign-in (com.huawei.hms:hwid), not served here: only the members
// the project calls. The sign-in intent reaches no activity; the run plays the Huawei sign-in
// screen by returning a result whose extras "openId" (required), "idToken", "displayName",
// "email" and "avatarUri" name the account. A result without "openId" is a cancel.
package com.huawei.hms.support.account

import android.app.Activity
import android.content.Intent
import com.huawei.hmf.tasks.Task
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.result.AuthAccount
import com.huawei.hms.support.account.service.AccountAuthService

object AccountAuthManager {
    @JvmStatic
    fun getService(activity: Activity, params: AccountAuthParams) = AccountAuthService(params)

    @JvmStatic
    fun parseAuthResultFromIntent(data: Intent?): Task<AuthAccount> {
        val openId = data?.getStringExtra("openId")
        if (openId.isNullOrEmpty()) return Task(null, IllegalStateException("sign in cancelled"))
        return Task(
            AuthAccount(
                openId,
                data.getStringExtra("idToken"),
                data.getStringExtra("displayName"),
                data.getStringExtra("email"),
                data.getStringExtra("avatarUri")
            ), null
        )
    }
}
