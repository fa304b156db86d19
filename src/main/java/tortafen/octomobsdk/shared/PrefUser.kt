/*
 * Holds user profile fields and the app, login and analytics keys, each persisted by Kotpref in
 * shared preferences. Every assignment writes through to storage, so values outlive the process.
 * Reads return the declared default until a value is written. Nullable delegates can be cleared by
 * assigning null.
 */
package tortafen.octomobsdk.shared

import com.chibatching.kotpref.KotprefModel
import tortafen.octomobsdk.extensions.unwrap

object PrefUser : KotprefModel() {
    var authAppIdFb by nullableStringPref("YOUR_FACEBOOK_APP_ID")
    var authAppIdVk by nullableStringPref("YOUR_VK_APP_ID")
    var authAppIdGoogle by nullableStringPref("1")
    var authAppIdGooglePlay by nullableStringPref("1")
    var authAppIdHuawei by nullableStringPref("YOUR_HUAWEI_APP_ID")
    var internalClientId by nullableStringPref()
    var adverstingClientId by nullableStringPref()
    var country by nullableStringPref()
    var city by nullableStringPref()
    /**
     * Non-null string preferences read as empty until set.
     */
    var userName by stringPref()
    var email by stringPref()
    var platform by stringPref()
    var userNikNameSocial by stringPref()
    var userIdSocial by nullableStringPref("")
    var userNikName by stringPref()
    var profilePicture by stringPref()
    var gender by stringPref()
    var age by stringPref()
    var birthday by stringPref()
    var amplitudeKey by nullableStringPref()
    var appsflyerToken by nullableStringPref()
    var appsflyerHost by stringPref("appsflyersdk.com")
    var myTrackerToken by nullableStringPref()
    var mixpanelToken by nullableStringPref()
    /**
     * This is derived on each read from mixpanelToken and never stored. It is null whenever
     * mixpanelToken is null, because of the safe call.
     */
    val mixpanelToken2: String? get() = mixpanelToken?.unwrap()
    var appMetricaToken by nullableStringPref()
    var adMobAppId by stringPref("")
    var firebaseApplicationId by nullableStringPref()
    var firebaseApiKey by nullableStringPref()
    var firebaseDatabaseUrl by nullableStringPref()
    var firebaseStorageBucket by nullableStringPref()
    var firebaseClientTokenId by nullableStringPref()
    var firebaseProjectID by nullableStringPref()
    var googleOAuthWebId by nullableStringPref()
    var googleBillingLicenseKey by nullableStringPref()
    var facebookKey by nullableStringPref()
    /**
     * This is stored as an integer and reads 0 until set.
     */
    var vkKey by intPref()
    var devToDevAppID by nullableStringPref()
    var devToDevSecretKey by nullableStringPref()
    /**
     * Reads false until written.
     */
    var userHaveRealAccount by booleanPref()
    var ruStoreAppId by nullableStringPref()
    var ruStoreScheme by stringPref("octoscheme")
    var useNativePayments by booleanPref()
}
