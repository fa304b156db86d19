package tortafen.octomobsdk

import backend.Backend
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import testsupport.SdkTest
import tortafen.octomobsdk.shared.PrefSession

class PushTokenTest : SdkTest() {
    private val token = "dGVzdC1kZXZpY2U:APA91bStandInRegistrationToken"

    /**
     * The FCM token as a device keeps it once Play services registered the app: Firebase Messaging's
     * token store for the SDK's Firebase app ("OctoFirebase", the stand-in config's application id).
     */
    private fun deviceHasFcmToken(token: String) {
        val b64 = { s: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray()) }
        val key = b64("OctoFirebase") + "+" + b64("1:100000000001:android:5a0e1f0d0c0b0a09") + "|T|100000000001|*"
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        // Messaging keeps its store in a static field, made with the first test's context: a new process has none.
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString(key, JSONObject(mapOf(
            "token" to token, "appVersion" to version, "timestamp" to System.currentTimeMillis())).toString()).commit()
    }

    @Test
    fun tokenReachesTheBackendOncePerUserAndAFailureAllowsARetry() {
        deviceHasFcmToken(token)
        Backend.failNext("/push_token", 500)
        launchGame()
        await("push token sent with the config") { calls("/push_token").size == 1 }
        await("failure handled") { ShadowLog.getLogsForTag("PushToken").isNotEmpty() }
        await("game-data login") { PrefSession.gameUserGUID > 0 }

        sdk.updatePushToken()
        val user = { Backend.state.gameUsers.single { it.guid == PrefSession.gameUserGUID } }
        await("token stored for the game user") { user().pushToken == token }
        assertEquals("{\"push_token\":\"$token\",\"game_user_id\":${PrefSession.gameUserId}}", calls("/push_token")[1].body)

        sdk.updatePushToken()
        runFor(1_500)
        assertEquals(2, calls("/push_token").size)
    }
}
