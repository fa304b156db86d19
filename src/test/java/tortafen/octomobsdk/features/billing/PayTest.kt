package tortafen.octomobsdk.features.billing

import android.app.Activity
import backend.Backend
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.PurchasesResponseListener
import com.google.gson.Gson
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import demo.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import testsupport.SdkTest
import tortafen.octomobsdk.network.response.billing.Pack
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PublishType
import tortafen.octomobsdk.ui.InformDialog
import tortafen.octomobsdk.ui.pay.PayDialogFragment

/** H4 / S7: MainActivity.startPayment through the web shop and the stores, to onPurchased / onPayError. */
class PayTest : SdkTest() {
    @After
    fun unpaid() {
        IapHelper.paid = false
        RuStorePayClient.paid = false
    }

    private fun hostLog(prefix: String) = ShadowLog.getLogsForTag("TortaFen SDK").map { it.msg }.filter { it.startsWith(prefix) }

    private val orders get() = synchronized(Backend.state) { Backend.state.orders.values.toList() }

    /** The host app started on [type] (set as a host does, before register) and signed in as a guest. */
    private fun startOn(type: PublishType): ActivityController<MainActivity> {
        sdk.setPublishType(type)
        val game = launch(MainActivity::class.java)
        // Ready once the config has been stored: it registers the modules (billing too) once more on a first launch.
        await("payments ready") { game.get().tortafenGameUserId > 0 && !PrefAnalytics.analyticsPending && runCatching { sdk._pay.activity }.isSuccess }
        return game
    }

    @Test
    fun webShopPickCreatesTheServerTransactionAndReachesOnPurchased() {
        val activity = startOn(PublishType.HUAWEI).get()
        assertTrue(activity.startPayment(null, null))
        await("shop page") { dialog<PayDialogFragment>(activity, "Pay")?.sessionId != null }
        val shop = dialog<PayDialogFragment>(activity, "Pay")!!
        val page = shop.binding!!.wv
        assertEquals("https://core.${sdk.baseUrl}/payment-sessions/${shop.sessionId}/window", shadowOf(page).lastLoadedUrl)

        page.webViewClient.shouldOverrideUrlLoading(page, "buy://gems_500/2")
        await("onPurchased") { hostLog("Purchase completed").isNotEmpty() }
        val order = orders.single()
        assertEquals(listOf("gems_500", shop.sessionId, false), listOf(order.pack.sku, order.session.id, order.nativePayments))
        assertEquals("Purchase completed, sku=gems_500, transaction=null", hostLog("Purchase completed").single())
        // A web-paid platform has no store token: nothing to ping.
        assertTrue(calls("/payments/pingback").isEmpty())
    }

    @Test
    fun standaloneWebCheckoutOpensThePaymentWindowInTheBrowser() {
        val activity = startOn(PublishType.STANDALONE).get()
        activity.startPayment("gems_100", null)
        val opened = mutableListOf<String?>()
        await("browser") {
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { opened += it.dataString }
            opened.any { it.orEmpty().contains("/payment-sessions/") }
        }
        val session = synchronized(Backend.state) { Backend.state.paySessions.values.single() }
        assertTrue(opened.toString(), "https://core.${sdk.baseUrl}/payment-sessions/${session.id}/window" in opened)
        assertEquals("gems_100", session.pack!!.sku)
        await("shop closed") { dialog<PayDialogFragment>(activity, "Pay") == null }
    }

    @Test
    fun storeAnswersUnpaidThenAPaidPurchaseIsPingedAndReachesOnPurchased() {
        val activity = startOn(PublishType.SAMSUNG).get()
        assertTrue(activity.startPayment("gems_500", null))
        await("onPayError") { hostLog("Payment error").isNotEmpty() }
        assertEquals("Payment error, errorCode=1", hostLog("Payment error").single())
        assertTrue(activity.supportFragmentManager.fragments.any { it is InformDialog && it.title == "1" })
        val paths = Backend.calls.map { it.path }.filter { it.endsWith("/payments/sessions") || it.endsWith("/transactions") }
        assertTrue(paths.toString(), paths.size == 2 && paths[0].endsWith("/sessions"))
        assertEquals(listOf("gems_500" to "created"), orders.map { it.pack.sku to it.status })

        IapHelper.paid = true
        assertTrue(activity.startPayment("gems_500", null))
        await("onPurchased") { hostLog("Purchase completed").isNotEmpty() }
        val order = orders.last()
        await("ping answered") { PrefAnalytics.pingPurchaseTokens.isEmpty() && order.status == "pinged" }
        val purchased = hostLog("Purchase completed").single()
        assertTrue(purchased, purchased.contains("developerPayload=${order.id}, purchaseToken=${order.purchaseToken}"))
        assertEquals(1, hostLog("Payment error").size)
    }

    @Test
    fun aDroppedPingStaysPendingUntilTheHourlyHeartbeat() {
        // The hourly heartbeat keeps running from a start that knows the game id: the second one.
        startOn(PublishType.SAMSUNG)
        closeActivities()
        IapHelper.paid = true
        val activity = startOn(PublishType.SAMSUNG).get()
        Backend.dropPath = "/payments/pingback"
        activity.startPayment("gems_100", null)
        await("onPurchased and the ping tried") { hostLog("Purchase completed").isNotEmpty() && calls("/payments/pingback").isNotEmpty() }
        runFor(1500)
        val order = orders.single()
        val pending = PrefAnalytics.pingPurchaseTokens.toSet()
        assertEquals(1, pending.size)
        assertTrue(pending.single().endsWith("!++!${order.id}"))
        assertEquals("created", order.status)

        Backend.dropPath = null
        fastForward(60 * 60 * 1000L)
        await("pending ping cleared") { PrefAnalytics.pingPurchaseTokens.isEmpty() }
        assertEquals(pending.single().substringBefore("!++!"), order.purchaseToken)
        assertEquals("pinged", order.status)
    }

    @Test
    fun samsungRestoresAnOwnedItemAtRegister() {
        IapHelper.paid = true
        IapHelper.getInstance(app).startPayment("gems_1200", "4242") { _, _ -> }
        fastForward(0)
        startOn(PublishType.SAMSUNG)
        await("restored purchase") { hostLog("Purchase completed").isNotEmpty() }
        assertTrue(hostLog("Purchase completed").single().startsWith("Purchase completed, sku=gems_1200, transaction=Transaction("))
        assertTrue(hostLog("Purchase completed").single().contains("developerPayload=4242"))
        await("its ping") { calls("/payments/pingback").isNotEmpty() }
        assertTrue(calls("/payments/pingback").first().body.contains("4242"))
    }

    @Test
    fun ruStoreConfirmsAPaidTwoStepPurchaseAtStartIgnoresACancelAndCompletesAPaidOne() {
        RuStorePayClient.paid = true
        RuStorePayClient.instance.purchaseInteractor.purchase(
            ProductPurchaseParams(ProductId("gems_100"), OrderId("77"), DeveloperPayload("77")), PreferredPurchaseType.TWO_STEP)
        fastForward(0)
        RuStorePayClient.paid = false
        val activity = startOn(PublishType.RUSTORE).get()
        await("confirmed at start") { hostLog("Purchase completed, sku=gems_100").isNotEmpty() }
        assertTrue(hostLog("Purchase completed").single().contains("developerPayload=77"))

        activity.startPayment("gems_500", null)
        await("transaction") { orders.isNotEmpty() }
        runFor(1000)
        fastForward(10_000)
        // A cancel only ends the payment: no error to the host, no install prompt.
        assertTrue(hostLog("Payment error").isEmpty())
        assertEquals(null, dialog(activity, "RUSTORE"))

        RuStorePayClient.paid = true
        activity.startPayment("gems_500", null)
        await("onPurchased") { hostLog("Purchase completed, sku=gems_500").isNotEmpty() }
        val order = orders.last()
        assertTrue(hostLog("Purchase completed, sku=gems_500").single().contains("developerPayload=${order.id}"))
        await("ping answered") { order.status == "pinged" && PrefAnalytics.pingPurchaseTokens.none { it.endsWith("!++!${order.id}") } }
    }

    @Test
    fun googlePlayPurchaseAndPackPrices() {
        val game = startOn(PublishType.GOOGLE)
        await("packs stored") { PrefGame.payablePacks != null }
        val play = PlayStore(sdk._pay)
        sdk._pay.billingClient = play

        // Back from the background after the game session expired: game data and packs again.
        PrefSession.lastGameSessionRefreshedInSecs = 0
        game.pause().resume()
        await("prices synced") { PrefGame.payablePacks!!.contains("EUR") }
        val packs = Gson().fromJson(PrefGame.payablePacks, Array<Pack>::class.java)
        assertEquals(listOf(1.49, 4.99, 9.99), packs.map { it.price!!.amount })
        assertEquals(listOf("EUR", "USD", "USD"), packs.map { it.price!!.currency })

        game.get().startPayment("gems_100", null)
        await("onPurchased") { hostLog("Purchase completed").isNotEmpty() }
        val order = orders.single()
        await("ping answered") { order.status == "pinged" && PrefAnalytics.pingPurchaseTokens.isEmpty() }
        assertEquals("play-token", order.purchaseToken)
        assertEquals(listOf("play-token"), play.consumed)
    }

    /** Google Play as the test plays it: knows gems_100 at 1.49 EUR, and a flow is bought at once. */
    private class PlayStore(val pay: Pay) : BillingClient() {
        val consumed = mutableListOf<String>()
        private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        private val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance("""{"productId":"gems_100","type":"inapp","title":"Gems","name":"Gems","oneTimePurchaseOfferDetails":{"priceAmountMicros":1490000,"priceCurrencyCode":"EUR","formattedPrice":"1.49"}}""")

        override fun isReady() = true
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
            listener.onProductDetailsResponse(ok, QueryProductDetailsResult.create(listOf(details), emptyList()))
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            val json = """{"productId":"gems_100","purchaseToken":"play-token","purchaseState":1}"""
            activity.runOnUiThread { pay.purchasesUpdatedListener.onPurchasesUpdated(ok, listOf(Purchase(json, "sig"))) }
            return ok
        }
        override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
            consumed += params.purchaseToken
            listener.onConsumeResponse(ok, params.purchaseToken)
        }
        override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = listener.onQueryPurchasesResponse(ok, emptyList())
        override fun startConnection(listener: BillingClientStateListener) = Unit
        override fun endConnection() = Unit
        override fun isFeatureSupported(feature: String) = ok
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener) = ok
        override fun showExternalOfferInformationDialog(a: Activity, l: com.android.billingclient.api.ExternalOfferInformationDialogListener) = ok
        override fun showInAppMessages(a: Activity, p: com.android.billingclient.api.InAppMessageParams, l: com.android.billingclient.api.InAppMessageResponseListener) = ok
        override fun acknowledgePurchase(p: com.android.billingclient.api.AcknowledgePurchaseParams, l: com.android.billingclient.api.AcknowledgePurchaseResponseListener) = Unit
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener) = Unit
        override fun createBillingProgramReportingDetailsAsync(p: com.android.billingclient.api.BillingProgramReportingDetailsParams, l: com.android.billingclient.api.BillingProgramReportingDetailsListener) = Unit
        override fun createExternalOfferReportingDetailsAsync(l: com.android.billingclient.api.ExternalOfferReportingDetailsListener) = Unit
        override fun getBillingConfigAsync(p: com.android.billingclient.api.GetBillingConfigParams, l: com.android.billingclient.api.BillingConfigResponseListener) = Unit
        override fun isAlternativeBillingOnlyAvailableAsync(l: com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener) = Unit
        override fun isBillingProgramAvailableAsync(p: Int, l: com.android.billingclient.api.BillingProgramAvailabilityListener) = Unit
        override fun isExternalOfferAvailableAsync(l: com.android.billingclient.api.ExternalOfferAvailabilityListener) = Unit
        override fun launchExternalLink(a: Activity, p: com.android.billingclient.api.LaunchExternalLinkParams, l: com.android.billingclient.api.LaunchExternalLinkResponseListener) = Unit
    }
}
