// Stand-in for Huawei Account Kit's signed-in account (com.huawei.hms:hwid), not served here: only
// the members the project calls.
package com.huawei.hms.support.account.result

class AuthAccount(
    val openId: String?,
    val idToken: String?,
    val displayName: String?,
    val email: String?,
    val avatarUriString: String?
)
