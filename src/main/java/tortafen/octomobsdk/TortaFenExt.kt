/*
 * Extension functions on TortaFen that move between its main and deprecated activities, request
 * notification permission, and set up Firebase messaging. initFirebase builds a named FirebaseApp
 * from stored, encoded preference values and then calls updatePushToken. updatePushToken sends the
 * token unless the token and the current game user match the last pair sent. startKludgeActivity
 * stores a creation callback before launching KludgeActivity, and bringMainActivityToFront uses it
 * to recreate a destroyed KludgeActivity before reordering. Several functions do nothing when
 * deprecatedActivity is null.
 */
package tortafen.octomobsdk

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.jvm.internal.Ref
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.extensions.xorAndBase64
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.request.pushes.PushTokenUpdateRequest
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefSupport
import tortafen.octomobsdk.shared.PrefUser
import tortafen.octomobsdk.ui.BaseDialog

fun TortaFen.isDebugMode() = PrefAnalytics.debugMode

/**
 * Runs on the main looper after waitForIt milliseconds (2000 by default), so the BaseDialog check
 * sees the fragments present at that later moment.
 */
fun TortaFen.bringDeprecatedActivityToFront(waitForIt: Long = 2000) {
    if(deprecatedActivity == null) return

    Handler(Looper.getMainLooper()).postDelayed( {

        val fragments = activity.supportFragmentManager.fragments
        val firstFragment = fragments.firstOrNull()
        // Only the first fragment is checked; if it is a BaseDialog, the reorder is skipped and
        // only logged.
        if(firstFragment != null && firstFragment is BaseDialog) {
            Log.e("TortaFen", "Can not to bring deprecated activity to front because of dialog is running. " + firstFragment.tag)
            return@postDelayed
        }

        val intent = Intent(application, deprecatedActivity!!.javaClass).apply {
            // REORDER_TO_FRONT brings an existing instance of that activity forward instead of
            // creating a new one.
            flags += Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        activity.startActivity(intent)
        Log.i("TortaFen", "bringDeprecatedActivityToFront")
    }, waitForIt)
}

fun TortaFen.bringMainActivityToFront() {
    if (deprecatedActivity == null) return

    val intent = Intent(application, activity.javaClass).apply {
        flags += Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    }
    // A destroyed KludgeActivity is relaunched first, with false so the deprecated activity is not
    // pulled forward, and the intent is started from its creation callback.
    if(activity is KludgeActivity && activity.isDestroyed) {
        startKludgeActivity(false) {
            activity.startActivity(intent)
            Log.i("TortaFen", "bringMainActivityToFront like a phoenix")
        }
    } else {
        activity.startActivity(intent)
        Log.i("TortaFen", "bringMainActivityToFront")
    }
}

/**
 * The launcher is registered on every call at any API level, but it is launched only on API 33 and
 * above when POST_NOTIFICATIONS is not granted; the permission result is ignored.
 */
fun TortaFen.askNotificationPermission() {
    // This is only necessary for API level >= 33 (TIRAMISU)
    val requestPermissionLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { _: Boolean -> }


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(application, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            // FCM SDK (and your app) can post notifications.
            Log.e("TortaFen", "Notification PERMISSION_GRANTED")
        }
        else {
            // Directly ask for the permission
            Log.e("TortaFen", "Notification NO_PERMISSION")
            requestPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
        }

    }

}

fun TortaFen.initFirebase() {
    // All three required values must be present; otherwise Firebase is not set up and no push
    // token is fetched.
    if(PrefUser.firebaseApplicationId.isNullOrBlank()) return
    if(PrefUser.firebaseApiKey.isNullOrBlank()) return
    if(PrefUser.firebaseProjectID.isNullOrBlank()) return
    if(firebaseApp != null) return // FirebaseApp with name OctoFirebase already exists!

    // Each stored value passes through xorAndBase64 before reaching the builder; database URL and
    // storage bucket may stay null.
    val options = FirebaseOptions.Builder()
        .setApplicationId(PrefUser.firebaseApplicationId?.xorAndBase64() ?: "")
        .setApiKey(PrefUser.firebaseApiKey?.xorAndBase64() ?: "")
        .setDatabaseUrl(PrefUser.firebaseDatabaseUrl?.xorAndBase64())
        .setStorageBucket(PrefUser.firebaseStorageBucket?.xorAndBase64())

    if(!PrefUser.firebaseProjectID.isNullOrBlank())
        options.setProjectId(PrefUser.firebaseProjectID?.xorAndBase64())

    // A named app keeps this configuration separate from the host app's default FirebaseApp.
    firebaseApp = FirebaseApp.initializeApp(application, options.build(), "OctoFirebase")
    firebaseApp!!.get(FirebaseMessaging::class.java).isAutoInitEnabled = true

    val firebaseAnalytics = FirebaseAnalytics.getInstance(application)
    // The id arrives asynchronously, so PrefAnalytics.appInstanceId may still be unset when
    // updatePushToken runs next; a null result is saved as an empty string.
    firebaseAnalytics.appInstanceId.addOnCompleteListener { task ->
        // A failed task has no result to read (analytics collection off, no network).
        if (task.isSuccessful) PrefAnalytics.appInstanceId = task.result ?: ""
    }
    updatePushToken()
}

// Guards against sending the token twice while a request is in progress; shared by every call.
private val isGettingPushToken = Ref.BooleanRef()

fun TortaFen.updatePushToken() {
    // Calls made before initFirebase, or without stored Firebase settings, only log a warning.
    if(firebaseApp == null) {
        Log.w("TortaFen", "updatePushToken: TortaFen firebaseApp not initialized yet, skipping token fetch")
        return
    }

    firebaseApp!!.get(FirebaseMessaging::class.java).token.addOnCompleteListener { task ->
        if(!task.isSuccessful) {
            Log.w("TortaFen", "Fetching FCM registration token failed", task.exception)
            return@addOnCompleteListener
        }
        // Get new FCM registration token
        val pushToken = task.result
        // Check if pushToken is also new
        if(PrefSupport.lastSendedPushToken == pushToken && PrefSupport.lastSendedPushTokenUserGUID == PrefSession.gameUserId) return@addOnCompleteListener

        // The flag is checked and set in the same listener callback. It stays true until the error
        // path clears it, or until the success path hands it to PushTokenSaver.
        if(isGettingPushToken.element) return@addOnCompleteListener
        isGettingPushToken.element = true


        // On success, PushTokenSaver receives the token, the request model and the shared flag.
        TortafenApi.withApi("https://misc.") { api ->
            val requestModel = PushTokenUpdateRequest(pushToken = pushToken)
            api.updatePushesToken(request = requestModel).launchSafelyWithErrorCallback( {
                PushTokenSaver(pushToken, requestModel, isGettingPushToken).save()
            }, {error ->
                error.message?.let {
                    Log.e("PushToken", it)
                }
                // Clearing the flag lets a later updatePushToken call retry, since nothing on this
                // path records the token as sent.
                isGettingPushToken.element = false
                sendAnalyticEvent("update_push_token_event_error", mapOf("error" to error.message, "code" to error.code))
            })
        }
    }
}


fun TortaFen.startKludgeActivity(bringDeprecatedActivity: Boolean = true, onCreated: (() -> Unit)? = null) {
    if(deprecatedActivity == null) return

    // The callback is stored before the activity is started, so it is in place when the new
    // KludgeActivity is created. It then registers that activity, optionally reorders the
    // deprecated activity after its delay, and calls onCreated.
    KludgeActivity.onCreate = { createdKludgeActivity->
        Log.i("TortaFen", "KludgeActivity created")

        register(createdKludgeActivity)

        if(bringDeprecatedActivity)
            bringDeprecatedActivityToFront()


        if(onCreated != null)
            onCreated()
    }

    // start KludgeActivity
    val intent = Intent(application, KludgeActivity::class.java)
    intent.flags += Intent.FLAG_ACTIVITY_NEW_TASK
    // The launch goes through deprecatedActivity, which the check at the top requires to be
    // non-null.
    deprecatedActivity!!.startActivity(intent)

    Log.i("TortaFen", "startKludgeActivity")
}
