/*
 * Runs in-app payments for the SDK across several store publish types. pay() checks the session
 * and the network, then either shows a pay dialog that leads to sendTransaction or opens a server
 * billing session; for Google, a server transaction ends in startPurchase, which launches the
 * store purchase flow tagged with client, game and transaction ids. Purchase records come back
 * through purchasesUpdatedListener or restore(). Each one is consumed, its transaction id is
 * recovered, and completePurchase pings the server and notifies the callback. registerBilling must
 * run first to set activity and build the store client, while isProcess and isProcessTransaction
 * stop overlapping payments until stopProcess clears them.
 */
package tortafen.octomobsdk.features.billing

import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import tortafen.common.extensions.setVisibleOrGone
import tortafen.common.extensions.toCall
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.isDebugMode
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.extensions.InternetChecker
import tortafen.octomobsdk.extensions.openCustomTab
import tortafen.octomobsdk.extensions.showPayDialog
import tortafen.octomobsdk.extensions.showPayLoad
import tortafen.octomobsdk.exceptions.TortaFenException
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.request.billing.BillingOptions
import tortafen.octomobsdk.network.request.billing.BillingPingVerificationRequest
import tortafen.octomobsdk.network.request.billing.BillingSessionRequest
import tortafen.octomobsdk.network.request.billing.BillingTransactionRequest
import tortafen.octomobsdk.network.request.billing.BillingTransitData
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefSupport
import tortafen.octomobsdk.shared.PrefUser
import tortafen.octomobsdk.shared.PublishType
import tortafen.octomobsdk.ui.pay.PayDialogFragment
import tortafen.octomobsdk.ui.pay.PayLoadFragment

private const val TAG = "TortaFen.Pay"

/**
 * When callback is null, completePurchase still pings the server and sends analytics, but no
 * caller hears of the purchased product.
 */
class Pay(private val callback: TortaFen.TortaFenCallBack?) {

    /**
     * Set by pay() once its preconditions pass. It is cleared when a pay dialog is dismissed, when
     * a billing session fails, when there is no internet, when startPurchase reaches the store, or
     * by stopProcess. While it is true, pay() returns without doing anything.
     */
    internal var isProcess = false
    /**
     * Set inside sendTransaction's request lambda and checked at its start, so a second
     * transaction is refused until stopProcess runs or startPurchase fails its billing check.
     */
    internal var isProcessTransaction = false
    /**
     * Server transaction id of the purchase in progress. startPurchase sets it, each purchase
     * record may overwrite it, and completePurchase uses it to choose the ping id. stopProcess
     * does not reset it.
     */
    var currentTransactionId: Long? = null
    /**
     * Only built in registerBilling for the GOOGLE publish type; while it is null, every Google
     * call made through ?. does nothing.
     */
    internal var billingClient: BillingClient? = null
    internal var samsungBillingClient: IapHelper? = null
    /**
     * Assigned by registerBilling; pay, startPurchase, subscribe and the error fallback all read
     * it, so they need registerBilling to have run first.
     */
    internal lateinit var activity: FragmentActivity

    /**
     * Invoked after Google billing setup succeeds, right after restore() has been started.
     */
    private var onReady: (() -> Unit)? = null

    /**
     * Joins a purchase token and a transaction id in pingPurchaseTokens entries: token "abc" with
     * id 1001 is stored as "abc!++!1001".
     */
    internal val TRANS_DELIMITER = "!++!"

    /**
     * Receives every purchase-flow result from the Google client built in registerBilling,
     * including purchases started by subscribe and pending purchases that finish later.
     */
    internal val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        Log.d(TAG, "Purchases was updated with result ${billingResult.debugMessage} ${purchases?.joinToString(";") { it.products.first() }}")
        // An OK result with a null purchase list does not count as success; it falls through to
        // the last branch and is reported as an error.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Each record is consumed first, so the one-time product can be bought again, and
                // its completion is reported after that.
                consumePurchase(purchase.purchaseToken, purchase)
                completePurchaseFromRecord(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancellation goes to the user as an error, but it skips the google_billing_error
            // event and the fallback page.
            onErrorProcess(billingResult.responseCode, TortaFenException("User was cancel the payment."))
        } else {
            onErrorProcess(billingResult.responseCode, TortaFenException(billingResult.debugMessage))
            sendAnalyticEvent("google_billing_error", mapOf("data" to billingResult, "code" to billingResult.responseCode, "purchases" to purchases?.joinToString(";")))

            // The fallback page opens only when a URL is configured. For base B and code 6 it
            // opens B?error_code=6&error_message=<debug message>&user_id=…&bundle=…&locale=….
            val openUrl = PrefSupport.payErrorFallbackUrl
            if (openUrl.isNullOrBlank().not()) {
                var url = "$openUrl?error_code=${billingResult.responseCode}&error_message=${billingResult.debugMessage}"
                url += "&user_id=${PrefUser.internalClientId}&bundle=${PrefGame.gameBundle}&locale=${PrefGame.currentLang}"
                activity.openCustomTab(url)
            }
        }
    }

    /**
     * Every error path ends here: it logs, forwards to onPayError unless showToUser is false,
     * clears both process flags, and sends a billing_error event.
     */
    internal fun onErrorProcess(errorCode: Int, error: Throwable?, showToUser: Boolean = true) {
        Log.e(TAG, errorCode.toString())
        error?.printStackTrace()
        if (showToUser) {
            TortaFen.getInstance().onPayError(errorCode, error)
        }
        stopProcess()
        sendAnalyticEvent("billing_error", "errorCode=$errorCode ${error?.message}")
    }

    /**
     * Fails only when the active publish type's client exists and is not ready. A null client
     * makes isReady null, and null == true is false, so a missing client passes; every other
     * publish type always passes.
     */
    internal fun checkBilling(): Boolean {
        if (billingClient?.isReady?.not() == true &&
                PrefGame.publishType == PublishType.GOOGLE) {
            Log.e(TAG, "Google billing not ready. Check your GP account")
            return false
        } else if (XiaomiOppoPurchaseHelper.client?.isReady?.not() == true &&
                (PrefGame.publishType == PublishType.XIAOMI || PrefGame.publishType == PublishType.OPPO)) {
            Log.e(TAG, "Xiaomi billing not ready.")
            return false
        }
        return true
    }

    /**
     * Preconditions are an auth token, a positive game user id and a session key. A null sku opens
     * the product dialog. A given sku opens the dialog for store-handled publish types or native
     * payments; otherwise a server billing session is opened and handed to SessionResponseHandler.
     */
    fun pay(sku: String? = null, transit: BillingTransitData? = null) {
        if (PrefSession.authToken.isNullOrBlank() || PrefSession.gameUserId <= 0 ||
                PrefSession.gameSessionKey.isNullOrBlank()) {
            Log.e(TAG, "Sdk isn't ready yet. Please wait for UserId callback")
            return
        }

        if (checkBilling().not()) return

        // The session and billing checks come before this guard, so their early returns never
        // touch isProcess.
        if (isProcess) {
            Log.e(TAG, "Billing process already started. Please, wait until complete.")
            return
        }
        isProcess = true

        sendAnalyticEvent("billing_init_payment", mapOf("sku" to sku, "transit" to transit))
        // The callback receives true when a connection is available and false otherwise; each
        // branch must leave isProcess consistent.
        InternetChecker {
            if (it) {
                if (sku == null) {
                    // Dismissing the dialog only clears isProcess; picking a pack calls
                    // sendTransaction with the pack id, type and session id from the dialog.
                    activity.showPayDialog(transit, null, { isProcess = false }, { id, packId, type, sessionId ->
                        sendTransaction(sku = id, packId = packId, type = type, sessionId = sessionId)
                    })
                } else if (PrefGame.publishType == PublishType.STANDALONE ||
                        PrefGame.publishType == PublishType.APPBAZAR ||
                        PrefUser.useNativePayments ||
                        PrefGame.publishType == PublishType.HUAWEI) {
                    activity.showPayDialog(transit, sku, { isProcess = false }, { id, packId, type, sessionId ->
                        sendTransaction(sku = id, packId = packId, type = type, sessionId = sessionId)
                        sendAnalyticEvent("billing_init_payment_store", mapOf("sku" to id, "transit" to transit))
                    })
                } else {
                    // This loader is the "PayLoad" fragment that sendTransaction later looks up by
                    // tag and dismisses.
                    activity.showPayLoad()

                    TortafenApi.sendRequest("https://core.") { api ->
                        val gameId = PrefSession.gameId
                        // The session options carry the transit data, which may be null, together
                        // with the requested sku.
                        val body = BillingSessionRequest(
                            options = BillingOptions(transit?.data, sku),
                        )
                        // A failed session request only clears isProcess; the SDK's onPayError is
                        // not called.
                        api.initBillingSession(request = body, gameId = gameId).toCall({ session ->
                            SessionResponseHandler(this@Pay, sku)(session)
                        }) {
                            isProcess = false
                        }
                    }
                }
            } else {
                // Without a connection the flag is cleared and the error is reported with code
                // 503.
                isProcess = false
                Log.w(TAG, "Internet connection required")
                TortaFen.getInstance().onPayError(503, TortaFenException("Internet connection required.", 0))
                sendAnalyticEvent("billing_no_internet")
            }
        }
    }

    // Looks up the in-app product and opens the store purchase flow for the server transaction
    internal fun startPurchase(sku: String, transactionId: Long) {
        // A failed check also clears isProcessTransaction so that the player can send a new
        // transaction; isProcess is left as it is.
        if (checkBilling().not()) {
            isProcessTransaction = false
            return
        }
        // The id is stored before the flow so that a returned record without its own id can fall
        // back on it. isProcess is cleared here because the store flow now owns the payment.
        currentTransactionId = transactionId
        isProcess = false

        val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build())

        val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)

        GlobalScope.async {
            billingClient?.queryProductDetailsAsync(params.build()) { billingResult, result ->
                val productDetails = result.productDetailsList.firstOrNull()
                // An OK result with an empty product list is also treated as an error, reported
                // with the store's debug message.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetails != null) {
                    val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build()))
                            .setObfuscatedAccountId("${PrefUser.internalClientId}:${PrefSession.gameId}:$transactionId")
                            .build()
                    billingClient?.launchBillingFlow(activity, billingFlowParams)
                } else {
                    onErrorProcess(billingResult.responseCode, TortaFenException(billingResult.debugMessage))
                }
            }
        }
    }

    /**
     * Launches a subscription flow for each returned product that has an offer, always using its
     * first offer. The query's result code is ignored, and an empty product list means no flow is
     * launched and res is never called. No ids are attached to the account here.
     */
    internal fun subscribe(skuId: String, res: ((BillingResult) -> Unit)? = null) {
        if (checkBilling().not()) return

        val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build())

        val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)

        GlobalScope.async {
            billingClient?.queryProductDetailsAsync(params.build()) { _, result ->
                for (productDetails in result.productDetailsList) {
                    // A product without any subscription offer is skipped rather than failing the
                    // loop.
                    val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: continue

                    val productDetailsParamsList =
                            listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(offerToken)
                                            .build(),
                            )

                    val billingFlowParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build()

                    // res is skipped when the client is gone; otherwise it receives the launch
                    // result, not the purchase result, which arrives through
                    // purchasesUpdatedListener.
                    val result = billingClient?.launchBillingFlow(activity, billingFlowParams) ?: continue
                    res?.invoke(result)
                }
            }
        }
    }

    /**
     * Returns true as soon as the query has started, not when it finishes; it returns false only
     * when the billing check fails. billingClient must already be built for GOOGLE. Each owned
     * in-app purchase is consumed and completed as if it were new, and this runs after every
     * successful connection setup.
     */
    internal fun restore(): Boolean {
        if (checkBilling().not()) return false

        billingClient!!.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        ) { _, purchaseList ->
            purchaseList.forEach {
                consumePurchase(it.purchaseToken, it)
                completePurchaseFromRecord(it)
            }

            // The restored-products event is sent only when something was found.
            if (purchaseList.isNotEmpty()) {
                sendAnalyticEvent("billing_restored_products", mapOf("products" to purchaseList))
            }
        }
        return true
    }

    /**
     * Clears both re-entry guards; currentTransactionId and the pending token lists are left as
     * they are.
     */
    internal fun stopProcess() {
        isProcess = false
        isProcessTransaction = false
    }

    internal fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Does nothing unless the SDK is in debug mode; the isFullScreen flag is not read.
     */
    fun showFGP(url: String, isFullScreen: Boolean = false) {
        if (!TortaFen.getInstance().isDebugMode()) return
        activity.openCustomTab(url)
    }

    /**
     * Picks the ping id in order: the held currentTransactionId, then the developer payload parsed
     * as a Long, otherwise an analytics error. The callback, stopProcess and the billing_purchase
     * event run whichever path was taken.
     */
    internal fun completePurchase(productId: String, transaction: Transaction?) {
        if (currentTransactionId != null) {
            pingPurchase(transaction?.purchaseToken, currentTransactionId!!)
        } else if (transaction?.developerPayload != null) {
            // the transaction id may come back in the developer payload
            currentTransactionId = transaction.developerPayload!!.toLongOrNull()
            // A payload of "1001" pings with 1001. A payload of "abc" parses to null, so
            // currentTransactionId becomes null and only error_a is sent.
            if (currentTransactionId != null) {
                pingPurchase(transaction.purchaseToken, currentTransactionId!!)
            } else {
                sendAnalyticEvent("billing_ping_transaction_error_a", transaction)
            }
        } else {
            sendAnalyticEvent("billing_ping_transaction_error_b", transaction)
        }
        // The caller is told of the purchase even when no ping was sent.
        callback?.onPurchased(productId, transaction)
        stopProcess()
        sendAnalyticEvent("billing_purchase", transaction)
    }

    private fun completePurchaseFromRecord(purchase: Purchase) {
        // The record's own transaction id is the last part of its obfuscated account id: "42:7:1001"
        // gives 1001. Only a record without one (missing or non-numeric) keeps the id already held
        // in currentTransactionId.
        currentTransactionId = purchase.accountIdentifiers?.obfuscatedAccountId
                ?.split(":")
                ?.last()
                ?.toLongOrNull() ?: currentTransactionId
        // Only the record's first product id is reported to completePurchase.
        completePurchase(purchase.products.first(), Transaction().mapTransaction(purchase))
    }

    /**
     * Asks the server to verify a store purchase. It is skipped under native payments and for
     * publish types outside the listed stores, and it needs a token. The token is logged with its
     * id before the request, and PingPurchaseHandler takes the response; a failed request only
     * sends analytics.
     */
    internal fun pingPurchase(purchaseToken: String?, transactionId: Long) {
        if (PrefUser.useNativePayments) {
            Log.w(TAG, "useNativePayments is true. No needs to ping")
            return
        } else if (PrefGame.publishType != PublishType.GOOGLE &&
                PrefGame.publishType != PublishType.HUAWEI &&
                PrefGame.publishType != PublishType.XIAOMI && PrefGame.publishType != PublishType.OPPO &&
                PrefGame.publishType != PublishType.RUSTORE &&
                PrefGame.publishType != PublishType.SAMSUNG) {
            Log.w(TAG, "Publish type is ${PrefGame.publishType}. No needs to ping")
            return
        }

        if (purchaseToken == null) {
            Log.e(TAG, "Can not verify payment without purchase token")
            sendAnalyticEvent("billing_ping_purchase_error", "Can not verify payment without purchase token")
            return
        }
        // The entry is recorded before the network call, so it is already present if the request
        // fails.
        PrefAnalytics.pingPurchaseTokens.add("$purchaseToken$TRANS_DELIMITER$transactionId")

        TortafenApi.sendRequest("https://core.") { api ->
            api.pingPaymentForVerification(
                    request = BillingPingVerificationRequest(transactionId, purchaseToken),
                    appId = PrefGame.gameBundle,
            ).toCall({
                PingPurchaseHandler(purchaseToken, this@Pay, transactionId)(it)
            }) { error ->
                sendAnalyticEvent("billing_ping_purchase_error", mapOf("purchase_token" to purchaseToken, "error" to "${error.code} - ${error.message}"))
            }
        }
    }

    /**
     * Tracks the token in consumingPurchaseTokens until Google confirms the consume, then runs
     * consumeCoroutine alongside it. The token is recorded before the billing check, so it stays
     * listed even when billing is not ready.
     */
    private fun consumePurchase(purchaseToken: String, purchase: Purchase?) {
        // The contains check keeps a token from being listed twice when the same record arrives
        // again, for example from restore().
        if (PrefAnalytics.consumingPurchaseTokens.contains(purchaseToken).not()) {
            PrefAnalytics.consumingPurchaseTokens.add(purchaseToken)
        }
        if (checkBilling().not()) return

        val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
        billingClient?.consumeAsync(params) { billingResult, outToken ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                PrefAnalytics.consumingPurchaseTokens.remove(purchaseToken)

                sendAnalyticEvent("google_billing_consume_ok", mapOf("purchase" to purchase?.originalJson, "out_token" to outToken))
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                PrefAnalytics.consumingPurchaseTokens.remove(purchaseToken)

                sendAnalyticEvent("google_billing_consume_ITEM_NOT_OWNED", mapOf("purchase" to purchase?.originalJson, "out_token" to outToken))
            } else {
                sendAnalyticEvent("google_billing_consume_error", mapOf("purchase" to purchase?.originalJson, "out_token" to outToken, "error" to billingResult.debugMessage, "error_code" to billingResult.responseCode))
            }
        }
        // This is started whatever consumeAsync later reports, and currentTransactionId is read
        // only when the coroutine runs.
        GlobalScope.async {
            consumeCoroutine(currentTransactionId, purchase, this@Pay)
        }
    }

    /**
     * Only the Google connection is ended, and the client reference is kept.
     */
    internal fun unRegister() {
        billingClient?.endConnection()
    }

    /**
     * Returns early while the client is connecting or connected, so repeated calls do not start a
     * second connection. A null client makes it a no-op.
     */
    private fun createBillingConnection() {
        if (billingClient?.connectionState == BillingClient.ConnectionState.CONNECTING) return
        if (billingClient?.connectionState == BillingClient.ConnectionState.CONNECTED) return

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Every successful setup, including a reconnect, restores and consumes owned
                // purchases before onReady runs.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    restore()
                    sendAnalyticEvent("google_connect")
                    onReady?.invoke()
                } else {
                    Log.e(TAG, "Google failed restore $billingResult ${billingResult.debugMessage}")
                    sendAnalyticEvent("google_failed_restore", mapOf("message" to billingResult.debugMessage))
                }
            }

            override fun onBillingServiceDisconnected() {
                sendAnalyticEvent("google_disconnect")
                // Reconnects as soon as the service drops; the connection-state checks keep this
                // from overlapping an attempt already in progress.
                createBillingConnection()
            }
        })
    }

    /**
     * Sets activity for every publish type, then builds or registers the client that matches
     * PrefGame.publishType. Types not listed get only the activity.
     */
    internal fun registerBilling(activity: FragmentActivity) {
        this.activity = activity
        if (PrefGame.publishType == PublishType.GOOGLE) {
            // A client from an earlier register is ended first: each connected client would hand
            // every purchase update to the listener.
            billingClient?.endConnection()
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build()
            createBillingConnection()
        } else if (PrefGame.publishType == PublishType.HUAWEI) {
            // Huawei needs no client registration here
        } else if (PrefGame.publishType == PublishType.XIAOMI || PrefGame.publishType == PublishType.OPPO) {
            // The purchase and connection listeners both receive this Pay so that they can report
            // back through its methods.
            val client = com.xiaomi.billingclient.api.BillingClient.newBuilder(this.activity)
                    .setListener(XiaomiPurchaseListener(this))
                    .build()
            XiaomiOppoPurchaseHelper.client = client
            val connListener = XiaomiConnectionListener(this)
            client?.startConnection(connListener)
        } else if (PrefGame.publishType == PublishType.RUSTORE) {
            // For RUSTORE, registration only starts restorePurchases on the Default dispatcher,
            // with a null first argument.
            CoroutineScope(Dispatchers.Default).launch { restorePurchases(null, this@Pay) }
        } else if (PrefGame.publishType == PublishType.SAMSUNG) {
            samsungBillingClient = IapHelper.getInstance(this.activity)
            SamsungPurchaseHelper.register(this@Pay)
        }
    }

    /**
     * Creates the server transaction for a chosen pack and hands the response to
     * TransactionInitHandler, which may lead to startPurchase. The second request field is true
     * for STANDALONE or native payments.
     */
    internal fun sendTransaction(sku: String, packId: Int, type: String, sessionId: String) {
        if (isProcessTransaction) {
            Log.e(TAG, "Billing transaction process already started. Please, wait until complete.")
            return
        }
        // Either fragment may be missing: the dialog exists only on the dialog paths, and the
        // loader only on the direct sku path.
        val dialog: PayDialogFragment? = activity.supportFragmentManager.findFragmentByTag("Pay") as? PayDialogFragment
        val payLoadFragment: PayLoadFragment? = activity.supportFragmentManager.findFragmentByTag("PayLoad") as? PayLoadFragment
        if (dialog != null) {
            dialog.binding!!.pb.setVisibleOrGone(true)
        }
        TortafenApi.sendRequest("https://core.") { api ->
            isProcessTransaction = true
            api.createBillingTransaction(
                    BillingTransactionRequest(
                            packId,
                            PrefGame.publishType == PublishType.STANDALONE || PrefUser.useNativePayments,
                    ),
                    sessionId,
            ).toCall({ transaction ->
                dialog?.binding?.pb?.setVisibleOrGone(false)
                payLoadFragment?.dismissPayLoad()
                TransactionInitHandler(payLoadFragment, sku, packId, type, sessionId, this@Pay, dialog)(transaction)
            }) { error ->
                stopProcess()
                if (dialog != null) {
                    dialog.binding!!.pb.setVisibleOrGone(false)
                }
                payLoadFragment?.dismissPayLoad()
                sendAnalyticEvent("billing_init_transaction_error", mapOf("error" to "${error.code} - ${error.message}", "sku" to sku, "packId" to packId, "type" to type, "sessionId" to sessionId))
            }
        }
    }
}
