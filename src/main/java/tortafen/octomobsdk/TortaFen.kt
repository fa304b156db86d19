/*
 * Builds the SDK object a host game gets from the companion holder and then registers with its
 * activity. Construction sets up preferences, analytics events, Firebase and activity tracking.
 * register builds the analytic, pay, auth, server and inbox modules, makes sure a client id
 * exists, and runs initModules either at once or after an advertising id lookup. Handler tasks
 * then ping purchases and refresh keys, and delayed posts show a guest prompt and act on the
 * content view. Getters hand out modules only once all five lateinit fields are set, and error
 * reports and the HTML game dialog go through the registered activity.
 */
package tortafen.octomobsdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.chibatching.kotpref.Kotpref
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.FirebaseApp
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import tortafen.authsocial.AuthConfigs
import tortafen.common.extensions.launchRequest
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.octomobsdk.events.postRefreshSnackbar
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.exceptions.ApiException
import tortafen.octomobsdk.exceptions.TortaFenException
import tortafen.octomobsdk.extensions.clearViews
import tortafen.octomobsdk.extensions.LocalizationHelper.localize
import tortafen.octomobsdk.extensions.openCustomTab
import tortafen.octomobsdk.extensions.showActionsMenu
import tortafen.octomobsdk.extensions.showErrorDialog
import tortafen.octomobsdk.features.analytics.Analytic
import tortafen.octomobsdk.features.auth.Auth
import tortafen.octomobsdk.features.auth.loginAsGuest
import tortafen.octomobsdk.features.billing.Pay
import tortafen.octomobsdk.features.billing.Transaction
import tortafen.octomobsdk.features.inbox.InboxController
import tortafen.octomobsdk.features.server.Server
import tortafen.octomobsdk.lifecycle.ActivityLifecycleTracker
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUser
import tortafen.octomobsdk.shared.PublishType
import tortafen.octomobsdk.ui.InformDialog
import tortafen.octomobsdk.ui.actions_menu.ActionsMenuDialog
import tortafen.octomobsdk.ui.html.HTMLGameActivity
import tortafen.octomobsdk.ui.html.HtmlGameDialog
import tortafen.octomobsdk.ui.newInstance
import ru.rustore.sdk.pay.RuStorePayClient

/**
 * The constructor is internal, so instances come from the companion SingletonHolder, which passes
 * the application, secret key and base URL.
 */
@Suppress("NOTHING_TO_INLINE")
class TortaFen internal constructor(
    val application: Application, val secretKey: String, val baseUrl: String
) {
    // region callbacks
    var tortaFenCallBack: TortaFenCallBack? = null
    /**
     * Read only when a new HtmlGameDialog is created, so a value set later does not reach a dialog
     * that already exists.
     */
    var tortaFenHTMLCallBack: TortaFenHTMLCallBack? = null

    /**
     * register passes the current tortaFenCallBack into Pay, Auth and Server when it builds them,
     * so later assigning another object to the field does not change the reference those modules
     * already received.
     */
    interface TortaFenCallBack {
        fun onPurchased(sku: String, transaction: Transaction?)
        fun onLanguageChanged(language: String)
        fun onUserAuthSuccess(gameUserId: Long, signature: String)
        fun onUserAuthFailure(error: Throwable)
        fun onUserLogOut()
        fun onServerChanged(server: String)
        fun onServerChangeError(error: Throwable?)
        /**
         * Called from onPayError below, after an error dialog is shown for any non-null error.
         */
        fun onPayError(errorCode: Int, error: Throwable?)
    }

    interface TortaFenHTMLCallBack {
        fun onPageFinished(url: String)
        fun onProgressChanged(newProgress: Int)
    }
    // endregion

    // region lateinit modules
    internal lateinit var _analytic: Analytic
    internal lateinit var _pay: Pay
    internal lateinit var _auth: Auth
    internal lateinit var _server: Server
    internal lateinit var _inbox: InboxController
    internal var firebaseApp: FirebaseApp? = null
    /**
     * Set once and never reset here, so scheduleBrowseAtStart acts only on its first call for this
     * instance.
     */
    private var browseAtStartScheduled = false

    /**
     * Set only by registerDeprecated; checkIfHTMLGame uses it to launch HTMLGameActivity instead
     * of adding a dialog.
     */
    var deprecatedActivity: Activity? = null

    /**
     * Set by register; any method here that touches it before register throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var activity: FragmentActivity

    private var htmlDialog: HtmlGameDialog? = null
    /**
     * Shared by both report methods, so only the first of a success or failure report is sent and
     * any later one is dropped.
     */
    private var sdkInitReported = false

    /**
     * Kotpref must be initialised before any Pref object is read, including the gameBundle check
     * below.
     */
    init {
        Kotpref.init(application)
        sendAnalyticEvent("osdk_sdk_init_start")
        initFirebase()
        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker)
        // Falls back to the package name only when blank, so a bundle stored earlier is kept.
        if (PrefGame.gameBundle.isBlank()) PrefGame.gameBundle = application.packageName
    }
    // endregion

    // region register methods
    /**
     * use [TortaFen.register] with [FragmentActivity]
     */
    @Deprecated("Use FragmentActivity instead of Activity")
    fun registerDeprecated(activity: Activity, tortaFenCallBack: TortaFenCallBack) {
        // This path builds no modules, so isReadyForUse stays false until register with a
        // FragmentActivity runs.
        deprecatedActivity = activity
        this.tortaFenCallBack = tortaFenCallBack
        startKludgeActivity()
    }

    fun register(activity: FragmentActivity, tortaFenCallBack: TortaFenCallBack) {
        // Set before delegating because the overload below builds the modules with whatever
        // callback is stored at that moment.
        this.tortaFenCallBack = tortaFenCallBack
        register(activity)
    }

    /**
     * Every call rebuilds all five modules, replacing earlier instances, and posts heartBeatTask
     * and keysUpdateTask again.
     */
    fun register(activity: FragmentActivity) {
        sendAnalyticEvent("osdk_sdk_register_called")
        this.activity = activity
        _analytic = Analytic(application)
        _pay = Pay(this.tortaFenCallBack)
        _auth = Auth(application, _analytic, this.tortaFenCallBack)
        _server = Server(this.tortaFenCallBack)
        _inbox = InboxController()
        // On first run the id is blank: a new UUID is stored, the advertising id is fetched off
        // the main thread, and initModules runs after that request; on later runs initModules runs
        // immediately.
        val internalId = PrefUser.internalClientId
        if (!internalId.isNullOrBlank()) initModules()
        else {
            val newInternalId = java.util.UUID.randomUUID().toString()
            PrefUser.internalClientId = newInternalId
            kotlinx.coroutines.GlobalScope.async {
                // If the lookup throws, a random UUID is stored instead, so the field is written
                // on that path as well.
                PrefUser.adverstingClientId = try {
                    AdvertisingIdClient.getAdvertisingIdInfo(application).id
                } catch (e: Exception) {
                    java.util.UUID.randomUUID().toString()
                }
            }.launchRequest { initModules() }
        }
        // heartBeatTask runs as soon as the handler gets to it and reschedules itself hourly while
        // gameId is positive; keysUpdateTask runs once after 5 seconds.
        mainHandler.post(heartBeatTask)
        mainHandler.postDelayed(keysUpdateTask, 5000L)
        if (!PrefAnalytics.localesLoaded) updateLocales()
        // Both guest-login results are ignored; the flag only decides whether tortaFenCallBack is
        // notified.
        if (PrefSession.enableLoginCallbackOnStart) loginAsGuest(tortaFenCallBack) { emptyBooleanCallback(it) }
        else loginAsGuest { onBooleanResult(it) }
        scheduleGuestPrompt()
        scheduleContentConfig()
        askNotificationPermission()
    }

    /**
     * Needs register to have set activity and the modules first; any throw sends a single failure
     * report and is rethrown to the caller.
     */
    internal fun initModules() {
        try {
            // Before the first config no provider can start: events stay buffered until its save() starts analytics.
            if (!PrefAnalytics.analyticsPending) _analytic.initAnalytics()
            // Social bindings and auth callbacks are set up only when socialConfigured is true,
            // and subscribed records that they were registered.
            _auth.apply {
                initialize()
                activity = this@TortaFen.activity
                if (socialConfigured) {
                    AuthConfigs.bindActivity(activity)
                    disposables = CompositeDisposable()
                    registerAuthCallbacks(activity)
                    subscribed = true
                }
            }
            _pay.registerBilling(activity)
            _server.registerServerModule(activity)
            _inbox.attachActivity(activity)
            reportSdkInitSuccess()
        } catch (t: Throwable) {
            reportSdkInitFailure()
            throw t
        }
    }
    // endregion

    // region inline methods

    internal fun restartActivity() {
        // recreate is posted to the UI thread because this may be called from a background request
        // callback.
        activity.runOnUiThread { activity.recreate() }
    }

    internal fun scheduleBrowseAtStart(url: String, delayMs: Long, heightPct: Int) {
        if (browseAtStartScheduled) return
        browseAtStartScheduled = true
        mainHandler.postDelayed({
            try {
                // Values below 100 are passed as the tab height and 100 or more as null, e.g. 60
                // gives 60 and 100 gives null; errors are only logged because the task runs later
                // on the handler.
                val h = if (heightPct < 100) heightPct else null
                activity.openCustomTab(url, h)
            } catch (e: Throwable) {
                android.util.Log.e("TortaFen", "browse_at_start failed: ${e.message}")
            }
        }, delayMs)
    }

    val loginState: LoginState
        inline get() = PrefSession.loginState

    val userLanguage: String
        inline get() = PrefGame.currentLang

    internal fun getLanguage(onDone: (() -> Unit)? = null) {
        // onDone is handed only to langsSave on the success path; an ApiException goes to
        // printError, which only prints its stack trace.
        TortafenApi.withApi("https://core.") { it.sendCurrentLocale().launchSafelyWithErrorCallback({ langs -> langsSave(langs, onDone) }, ::printError) }
    }

    val serverID: String?
        inline get() = PrefSession.gameServerExternalId

    private inline fun printError(error: ApiException) {
        error.printStackTrace()
    }

    val userID: Long
        inline get() = PrefSession.gameUserGUID

    val payablePacks: String?
        inline get() = PrefGame.payablePacks

    /**
     * Only one specific value turns the debug flag on; no value turns it off here.
     */
    fun setM(m: Int) {
        if (m == 42) PrefAnalytics.debugFlag = true
    }

    fun setPublishType(type: PublishType) {
        PrefGame.publishType = type
    }
    // endregion

    // region instance managers
    fun isReadyForUse(): Boolean {
        // True only after register has set all five lateinit modules; otherwise it logs the reason
        // and every getter below returns null.
        val result = ::_analytic.isInitialized && ::_pay.isInitialized && ::_auth.isInitialized && ::_server.isInitialized && ::_inbox.isInitialized
        if (!result) Log.e(TAG, "Call register() first.")
        return result
    }

    // region messengers
    private fun emptyBooleanCallback(bool: Boolean) = Unit

    private fun emptyCallback() = Unit

    private fun onBooleanResult(bool: Boolean) = Unit
    // endregion

    private fun heartBeat(api: TortafenApi) {
        api.heartBeat()
    }
    // endregion

    // region GetAnalytic
    val analytic: Analytic? get() = if (isReadyForUse()) _analytic else null
    // endregion

    // region Auth
    fun getAuth(): Auth? = if (isReadyForUse()) _auth else null
    // endregion

    // region Pay
    fun getPay(): Pay? = if (isReadyForUse()) _pay else null

    /**
     * Each stored token is split on the pay delimiter: the first part is the external id, the last
     * part parsed as a Long is the sku, so "abc", delimiter, "123" pings ("abc", 123). Tokens with
     * a blank id or a non-numeric sku are skipped.
     */
    fun pingPendingPurchases() {
        if (isReadyForUse()) {
            val pay = _pay
            val transDelimiter = pay.TRANS_DELIMITER
            PrefAnalytics.pingPurchaseTokens.forEach {
                val externalID = it.split(transDelimiter).firstOrNull()
                val sku = it.split(transDelimiter).lastOrNull()?.toLongOrNull()

                if (!externalID.isNullOrBlank() && sku != null) pay.pingPurchase(externalID, sku)
            }
        }
        // The heartbeat below is sent whenever gameId is positive, even when the modules are not
        // ready.
        if (PrefSession.gameId <= 0) return
        TortafenApi.withApi("https://core.", ::heartBeat)
    }
    // endregion

    // region Server
    fun getServer(): Server? = if (isReadyForUse()) _server else null
    // endregion

    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to every registered social callback first and then to pay; _pay must be
        // initialised or this throws.
        AuthConfigs.callbacks.values.forEach { it?.onActivityResult(requestCode, resultCode, data) }
        _pay.activityResult(requestCode, resultCode, data)
    }

    fun unRegister() {
        // Only the two repeating tasks are removed from the handler; the delayed guest prompt and
        // content-view posts are left in place.
        if (!isReadyForUse()) return
        if (::_auth.isInitialized) {
            _auth.disposables?.clear()
            _auth.socialConfigured = false
        }
        if (::_pay.isInitialized) _pay.unRegister()
        mainHandler.removeCallbacks(heartBeatTask)
        mainHandler.removeCallbacks(keysUpdateTask)
    }

    fun scheduleGuestPrompt() {
        // Only a guest session schedules the prompt, which appears 5 seconds later.
        if (PrefSession.loginState != LoginState.GUEST) return
        Handler(Looper.getMainLooper()).postDelayed(
            { showGuestDialog() }, 5000L
        )
    }

    /**
     * Confirm starts _auth.auth(); an IllegalStateException while adding the fragment is
     * swallowed, so no dialog appears in that case.
     */
    private fun showGuestDialog() {
        try {
            val dialog = InformDialog.newInstance(
                localize("Hey Guest!"),
                localize("Looks like you are using a guest account. If you want to save your progress, you need to log in properly, by using one of the methods available.\nLog in now?")
            )
            dialog.onCancel = { emptyCallback() }
            dialog.onConfirm = { _auth.auth() }
            val transaction = activity.supportFragmentManager?.beginTransaction()
            transaction?.add(dialog, "Inform")
            transaction?.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * both tasks below run on that thread.
     */
    internal var mainHandler = Handler()
    private val heartBeatTask = object : Runnable {
        override fun run() {
            pingPendingPurchases()
            // Reposts after 60 * 60 * 1000 = 3,600,000 ms while gameId is positive; otherwise the
            // heartbeat stops until register posts it again.
            if (PrefSession.gameId > 0) mainHandler.postDelayed(this, 60 * 60 * 1000L)
        }
    }
    private val keysUpdateTask = object : Runnable {
        override fun run() {
            _auth.updateKeys()
        }
    }

    /**
     * Callbacks from calls that arrive while an update is running are queued here instead of
     * starting a second request.
     */
    internal val localesOnDones = arrayListOf<(() -> Unit)?>()
    internal var localesUpdating = false

    /**
     * Trace of a first call: localesLoaded is false, so getLanguage runs; its success sets the
     * flag, clears localesUpdating and calls this again, which now downloads the locales and
     * passes them to LocalesUpdater with onDone.
     */
    internal fun updateLocales(onDone: (() -> Unit)? = null) {
        if (localesUpdating) {
            localesOnDones.add(onDone)
            return
        }
        localesUpdating = true
        // The locale is sent first (its answer lists the languages); setting the flag makes the second pass download the translations.
        if (!PrefAnalytics.localesLoaded) getLanguage { PrefAnalytics.localesLoaded = true; localesUpdating = false; updateLocales(onDone) }
        else TortafenApi.withApi("https://misc.") {
            localesUpdating = true
            it.getLocales().launchRequest { locales -> LocalesUpdater(locales, onDone, this@TortaFen).run() }
        }
    }

    private fun configureContentView() {
        // Looks up the root content view; only a ViewGroup is passed to clearViews.
        activity.findViewById<View>(android.R.id.content)?.let { contentView ->
            if (contentView is ViewGroup) {
                contentView.clearViews()
            }
        }
    }

    fun scheduleContentConfig() {
        // Runs once, 5 seconds after the call, on the calling thread's looper.
        Handler().postDelayed({ configureContentView() }, 5000L)
    }

    fun showActionsMenu() {
        activity.showActionsMenu()
    }

    fun showSupportMenu() {
        ActionsMenuDialog().openSupport(null, activity)
    }

    @Throws(TortaFenException::class)
    internal fun onUserAuthFailure(error: Throwable) {
        // Auth failures use the fixed code -2, the same code server change errors use below.
        val errorCode = -2
        Log.wtf(TAG, "onUserAuthFailure")
        activity.showErrorDialog(error, errorCode)
        tortaFenCallBack?.onUserAuthFailure(error)
    }

    @Throws(TortaFenException::class)
    internal fun onServerChangeError(error: Throwable?) {
        Log.wtf(TAG, "onServerChangeError")
        // A null error shows no dialog, but the host callback still receives the null.
        if (error != null) activity.showErrorDialog(error, -2)
        tortaFenCallBack?.onServerChangeError(error)
    }

    @Throws(TortaFenException::class)
    internal fun onPayError(errorCode: Int, error: Throwable?) {
        Log.wtf(TAG, "onPayError")
        if (error != null) activity.showErrorDialog(error, errorCode)
        tortaFenCallBack?.onPayError(errorCode, error)
    }
    // endregion

    // region HTML game dialog

    internal fun checkIfHTMLGame() {
        // Nothing happens unless a non-blank game URL is stored.
        val url = PrefGame.htmlGameUrl
        if (!url.isNullOrBlank()) {
            // A host registered as a plain Activity has only the 1x1 KludgeActivity for dialogs,
            // so its game runs in HTMLGameActivity.
            deprecatedActivity?.let {
                it.startActivity(Intent(application, HTMLGameActivity::class.java).apply { flags += Intent.FLAG_ACTIVITY_REORDER_TO_FRONT })
                return
            }
            val dialog = htmlDialog
            // An existing dialog that still shows is reused by reloading the URL rather than adding
            // a second fragment; one its page or the user closed (no view) is replaced.
            if (dialog?.binding != null) {
                dialog.binding!!.omwv.loadUrl(PrefGame.htmlGameUrl!!)
                return
            }
            finishHTMLDialog() // make sure nothing to be shown at the moment
            try {
                htmlDialog = HtmlGameDialog()
                htmlDialog!!.htmlCallBack = tortaFenHTMLCallBack
                activity.supportFragmentManager.beginTransaction().apply {
                    add(htmlDialog!!, "HTML")
                    commitAllowingStateLoss()
                    // Runs the add immediately so the dialog is attached before
                    // postRefreshSnackbar is called.
                    activity.supportFragmentManager.executePendingTransactions()
                }
                postRefreshSnackbar()
            } catch (e: IllegalStateException) {
                // fail silently if can't showFragment dialog
            }
        }
    }

    internal fun finishHTMLDialog() {
        // Loading about:blank stops the current page (if it still shows) before the dialog is dismissed.
        htmlDialog?.let { it.binding?.omwv?.loadUrl("about:blank") }
        htmlDialog?.dismissSafely()
        // Also removes any fragment still tagged "HTML" in the manager, even one not held in
        // htmlDialog.
        activity.supportFragmentManager.findFragmentByTag("HTML")?.let { html ->
            activity.supportFragmentManager.beginTransaction().apply {
                remove(html)
                commitAllowingStateLoss()
            }
        }
        htmlDialog = null
        postRefreshSnackbar()
    }

    internal fun reportSdkInitSuccess() {
        if (sdkInitReported) return
        sdkInitReported = true
        sendAnalyticEvent("osdk_sdk_init_success")
    }

    internal fun reportSdkInitFailure(errorCode: Int? = null) {
        if (sdkInitReported) return
        sdkInitReported = true
        // The error code defaults to -1 when none is passed, which is the case for the call in
        // initModules.
        sendAnalyticEvent("osdk_sdk_init_failure", mapOf("error_code" to (errorCode ?: -1)))
    }
    // endregion

    companion object : SingletonHolder<TortaFen, Application, String, String>(::TortaFen) {
        const val TAG = "TortaFen"
    }

    fun onNewIntent(intent: Intent) {
        // Intents go to the pay client only once register has run; any throwable from it is
        // swallowed, and otherwise only an error is logged.
        if (isReadyForUse()) try {
            RuStorePayClient.instance.getIntentInteractor().proceedIntent(intent)
        } catch (t: Throwable) {
        }
        else Log.e(TAG, "Pay is not ready to use.")
    }
    // endregion
}
