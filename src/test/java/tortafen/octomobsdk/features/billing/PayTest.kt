/*
 * Tests the host's startPayment on each publish type, up to onPurchased or onPayError. HUAWEI uses
 * the web shop in a WebView, STANDALONE opens the payment window in a browser, and SAMSUNG,
 * RUSTORE and GOOGLE go through store clients whose static paid flags decide the answer. Google
 * Play is emulated by a bound InAppBillingService, ProxyBillingActivity and PurchaseActivity.
 * Outcomes are read from the host's log lines, the backend's orders and payment sessions, and the
 * PrefAnalytics queues of tokens still to ping or consume. Purchases left unfinished are completed
 * at the next register.
 */
package tortafen.octomobsdk.features.billing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import backend.Backend
import com.android.billingclient.api.ProxyBillingActivity
import com.android.vending.billing.InAppBillingService
import com.android.vending.billing.PurchaseActivity
import com.google.gson.Gson
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import demo.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric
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

/** MainActivity.startPayment through the web shop and the stores, to onPurchased / onPayError. */
class PayTest : SdkTest() {
    /**
     * The paid flags are static and outlive a test, so each one is set back to unpaid after every
     * test.
     */
    @After
    fun unpaid() {
        IapHelper.paid = false
        RuStorePayClient.paid = false
        InAppBillingService.paid = false
    }

    /**
     * The filter keeps the host's log lines that start with the prefix; a prefix that includes the
     * sku narrows the result to that pack.
     */
    private fun hostLog(prefix: String) = ShadowLog.getLogsForTag("TortaFen SDK").map { it.msg }.filter { it.startsWith(prefix) }

    /**
     * The orders are copied under the backend state's lock, so each read gives a snapshot.
     */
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
        // The shop dialog gets its session id from the server, and the test waits for it before
        // reading the page.
        await("shop page") { dialog<PayDialogFragment>(activity, "Pay")?.sessionId != null }
        val shop = dialog<PayDialogFragment>(activity, "Pay")!!
        val page = shop.binding!!.wv
        // The WebView loaded the payment window of that exact session from the core host.
        assertEquals("https://core.${sdk.baseUrl}/payment-sessions/${shop.sessionId}/window", shadowOf(page).lastLoadedUrl)

        // Calling the client directly acts as the page navigating to a buy URL, which the SDK
        // takes over instead of loading.
        page.webViewClient.shouldOverrideUrlLoading(page, "buy://gems_500/2")
        await("onPurchased") { hostLog("Purchase completed").isNotEmpty() }
        val order = orders.single()
        // The order ties the chosen sku to the shop's session id and is marked as not paid
        // natively.
        assertEquals(listOf("gems_500", shop.sessionId, false), listOf(order.pack.sku, order.session.id, order.nativePayments))
        // A web purchase reaches onPurchased with no transaction object.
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
            // nextStartedActivity removes each intent it returns, so every poll drains all new
            // intents into the list before checking.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { opened += it.dataString }
            opened.any { it.orEmpty().contains("/payment-sessions/") }
        }
        val session = synchronized(Backend.state) { Backend.state.paySessions.values.single() }
        assertTrue(opened.toString(), "https://core.${sdk.baseUrl}/payment-sessions/${session.id}/window" in opened)
        assertEquals("gems_100", session.pack!!.sku)
        // Once the browser is opened, the shop dialog is dismissed.
        await("shop closed") { dialog<PayDialogFragment>(activity, "Pay") == null }
    }

    @Test
    fun storeAnswersUnpaidThenAPaidPurchaseIsPingedAndReachesOnPurchased() {
        val activity = startOn(PublishType.SAMSUNG).get()
        assertTrue(activity.startPayment("gems_500", null))
        await("onPayError") { hostLog("Payment error").isNotEmpty() }
        // An unpaid store answer reaches the host as error code 1, and an InformDialog titled "1"
        // is shown as well.
        assertEquals("Payment error, errorCode=1", hostLog("Payment error").single())
        assertTrue(activity.supportFragmentManager.fragments.any { it is InformDialog && it.title == "1" })
        val paths = Backend.calls.map { it.path }.filter { it.endsWith("/payments/sessions") || it.endsWith("/transactions") }
        // Exactly one payment session and one transaction were created, the session first.
        assertTrue(paths.toString(), paths.size == 2 && paths[0].endsWith("/sessions"))
        // The unpaid order stays in the "created" status.
        assertEquals(listOf("gems_500" to "created"), orders.map { it.pack.sku to it.status })

        IapHelper.paid = true
        assertTrue(activity.startPayment("gems_500", null))
        await("onPurchased") { hostLog("Purchase completed").isNotEmpty() }
        val order = orders.last()
        // The order is "pinged" and the queue of tokens to ping is empty, so the pingback was sent
        // and answered.
        await("ping answered") { PrefAnalytics.pingPurchaseTokens.isEmpty() && order.status == "pinged" }
        val purchased = hostLog("Purchase completed").single()
        // The store's developer payload is the order id, and the purchase token is the one the
        // backend stored.
        assertTrue(purchased, purchased.contains("developerPayload=${order.id}, purchaseToken=${order.purchaseToken}"))
        // The paid second attempt added no further payment error.
        assertEquals(1, hostLog("Payment error").size)
    }

    @Test
    fun aDroppedPingStaysPendingUntilTheHourlyHeartbeat() {
        // The hourly heartbeat keeps running from a start that knows the game id: the second one.
        startOn(PublishType.SAMSUNG)
        // Closing every activity between the two starts gives a second register that already knows
        // the game id.
        closeActivities()
        IapHelper.paid = true
        val activity = startOn(PublishType.SAMSUNG).get()
        // The backend drops pingback requests, so the ping is sent but gets no answer.
        Backend.dropPath = "/payments/pingback"
        activity.startPayment("gems_100", null)
        await("onPurchased and the ping tried") { hostLog("Purchase completed").isNotEmpty() && calls("/payments/pingback").isNotEmpty() }
        runFor(1500)
        val order = orders.single()
        val pending = PrefAnalytics.pingPurchaseTokens.toSet()
        assertEquals(1, pending.size)
        // A pending entry has the form "purchaseToken!++!orderId".
        assertTrue(pending.single().endsWith("!++!${order.id}"))
        assertEquals("created", order.status)

        Backend.dropPath = null
        // An hour later the heartbeat runs and retries the pending ping, this time with no
        // dropping.
        fastForward(60 * 60 * 1000L)
        await("pending ping cleared") { PrefAnalytics.pingPurchaseTokens.isEmpty() }
        assertEquals(pending.single().substringBefore("!++!"), order.purchaseToken)
        assertEquals("pinged", order.status)
    }

    @Test
    fun samsungRestoresAnOwnedItemAtRegister() {
        IapHelper.paid = true
        // The purchase is made on the store client before the SDK starts, with payload "4242";
        // fastForward(0) runs what the store posted.
        IapHelper.getInstance(app).startPayment("gems_1200", "4242") { _, _ -> }
        fastForward(0)
        startOn(PublishType.SAMSUNG)
        await("restored purchase") { hostLog("Purchase completed").isNotEmpty() }
        // A restored store purchase reaches the host with a Transaction object, unlike the web
        // shop's null.
        assertTrue(hostLog("Purchase completed").single().startsWith("Purchase completed, sku=gems_1200, transaction=Transaction("))
        assertTrue(hostLog("Purchase completed").single().contains("developerPayload=4242"))
        await("its ping") { calls("/payments/pingback").isNotEmpty() }
        assertTrue(calls("/payments/pingback").first().body.contains("4242"))
    }

    @Test
    fun ruStoreConfirmsAPaidTwoStepPurchaseAtStartIgnoresACancelAndCompletesAPaidOne() {
        RuStorePayClient.paid = true
        // A paid TWO_STEP purchase is left waiting before start. paid is then turned off, so only
        // this purchase is paid when the SDK confirms it.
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
        // With paid off, the store cancels. Even 10 s later there is no payment error and no
        // RUSTORE dialog.
        fastForward(10_000)
        // A cancel only ends the payment: no error to the host, no install prompt.
        assertTrue(hostLog("Payment error").isEmpty())
        assertEquals(null, dialog(activity, "RUSTORE"))

        RuStorePayClient.paid = true
        activity.startPayment("gems_500", null)
        await("onPurchased") { hostLog("Purchase completed, sku=gems_500").isNotEmpty() }
        val order = orders.last()
        assertTrue(hostLog("Purchase completed, sku=gems_500").single().contains("developerPayload=${order.id}"))
        // The new order is pinged, and no pending token ends with its id.
        await("ping answered") { order.status == "pinged" && PrefAnalytics.pingPurchaseTokens.none { it.endsWith("!++!${order.id}") } }
    }

    /** Google Play installed as on a device: package com.android.vending with its billing service, selling [catalogue]. */
    private fun installPlayStore(catalogue: Map<String, InAppBillingService.Product>) {
        // The catalogue is static, and the store service prices products from it.
        InAppBillingService.catalogue = catalogue
        val service = ComponentName("com.android.vending", InAppBillingService::class.java.name)
        shadowOf(app.packageManager).apply {
            // The billing service is registered under the store's package and answers the BIND
            // action, so the billing client can find it.
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(InAppBillingService.BIND))
        }
        // Play services (com.google.android.gms) are not here: binding their advertising-id service fails, as on such a device.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        // Binding with this exact intent hands over the binder of a newly created
        // InAppBillingService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(InAppBillingService.BIND).setPackage("com.android.vending").setComponent(service),
            service, Robolectric.buildService(InAppBillingService::class.java).create().get().onBind(null))
    }

    /**
     * The system's part in the Play flow [activity] opened: starts the library's proxy activity, which opens the
     * store's purchase screen for a result; the screen's result goes back to the proxy unless the app is [closedMeanwhile].
     * Answers the screen's intent.
     */
    private fun purchaseScreen(activity: Activity, closedMeanwhile: Boolean = false): Intent {
        var flow: Intent? = null
        // flow keeps the last intent seen, because each poll removes what it reads. The wait ends
        // when the started intent targets ProxyBillingActivity.
        await("Play flow") { flow = shadowOf(activity).nextStartedActivity ?: flow; flow?.component?.className == ProxyBillingActivity::class.java.name }
        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, flow).setup().get()
        val screenIntent = Intent(shadowOf(app).nextStartedActivity) // a copy: the next buy intent updates this one's extras
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java, screenIntent).setup().get()
        // The screen's result code and data go back to the proxy under the request code of its
        // last IntentSender request; with closedMeanwhile they are never delivered.
        if (!closedMeanwhile) shadowOf(proxy).callOnActivityResult(shadowOf(proxy).lastIntentSenderRequest.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        return screenIntent
    }

    @Test
    fun googlePlayPurchaseAndPackPrices() {
        // Prices are given in micros, so 1_490_000 becomes 1.49 EUR and 5_490_000 becomes 5.49
        // EUR.
        installPlayStore(mapOf("gems_100" to InAppBillingService.Product(1_490_000, "EUR"), "gems_500" to InAppBillingService.Product(5_490_000, "EUR")))
        val game = startOn(PublishType.GOOGLE)
        await("billing ready") { sdk._pay.billingClient?.isReady == true }
        // Back from the background after the game session expired: game data and packs again, now priced by the store.
        PrefSession.lastGameSessionRefreshedInSecs = 0
        game.pause().resume()
        await("prices synced") { PrefGame.payablePacks.orEmpty().contains("EUR") }
        val packs = Gson().fromJson(PrefGame.payablePacks, Array<Pack>::class.java)
        // The two store products take the catalogue's EUR prices, while the third pack keeps its
        // 9.99 USD because the catalogue does not sell it.
        assertEquals(listOf(1.49 to "EUR", 5.49 to "EUR", 9.99 to "USD"), packs.map { it.price!!.amount to it.price!!.currency })

        val activity = game.get()
        activity.startPayment("gems_100", null)
        purchaseScreen(activity)
        await("onPayError") { hostLog("Payment error").isNotEmpty() }
        assertEquals("Payment error, errorCode=1", hostLog("Payment error").single())
        assertTrue(activity.supportFragmentManager.fragments.any { it is InformDialog && it.title == "1" })
        assertEquals(listOf("gems_100" to "created"), orders.map { it.pack.sku to it.status })
        // An unpaid purchase has no token, so nothing is pinged.
        assertTrue(calls("/payments/pingback").isEmpty())

        InAppBillingService.paid = true
        activity.startPayment("gems_500", null)
        purchaseScreen(activity)
        await("onPurchased") { hostLog("Purchase completed, sku=gems_500").isNotEmpty() }
        val paid = orders.last()
        // Both the consume queue and the ping queue must be empty, with the order pinged, before
        // this purchase counts as done.
        await("consumed and pinged") { paid.status == "pinged" && PrefAnalytics.pingPurchaseTokens.isEmpty() && PrefAnalytics.consumingPurchaseTokens.isEmpty() }
        assertTrue(hostLog("Purchase completed, sku=gems_500").single().contains("purchaseToken=${paid.purchaseToken}"))

        // Paid, but the app was closed before the screen's result reached it: completed at the next register.
        activity.startPayment("gems_100", null)
        // The screen's result is never delivered, so the app does not learn of this payment until
        // the next register.
        purchaseScreen(activity, closedMeanwhile = true)
        val owned = orders.last()
        closeActivities()
        startOn(PublishType.GOOGLE)
        await("restored at register") { hostLog("Purchase completed, sku=gems_100").isNotEmpty() }
        // The store no longer owns the consumed gems_500: it is not completed again.
        assertEquals(1, hostLog("Purchase completed, sku=gems_500").size)
        await("consumed and pinged") { owned.status == "pinged" && PrefAnalytics.consumingPurchaseTokens.isEmpty() }
    }

    @Test
    fun purchasesRestoredAtRegisterArePingedToTheirOwnOrders() {
        installPlayStore(mapOf("gems_100" to InAppBillingService.Product(1_490_000, "EUR"), "gems_500" to InAppBillingService.Product(5_490_000, "EUR")))
        val activity = startOn(PublishType.GOOGLE).get()
        await("billing ready") { sdk._pay.billingClient?.isReady == true }
        // Two orders left unpaid on their Play screens; the player then pays both there, and neither result reaches the app.
        val screens = listOf("gems_100", "gems_500").mapIndexed { i, sku ->
            activity.startPayment(sku, null)
            purchaseScreen(activity).also { await("unpaid") { hostLog("Payment error").size == i + 1 } }
        }
        InAppBillingService.paid = true
        val tokens = screens.map { screen ->
            val purchase = JSONObject(shadowOf(Robolectric.buildActivity(PurchaseActivity::class.java, screen).setup().get()).resultIntent.getStringExtra("INAPP_PURCHASE_DATA")!!)
            purchase.getString("obfuscatedAccountId").substringAfterLast(":").toLong() to purchase.getString("purchaseToken")
        }.toMap()

        closeActivities()
        startOn(PublishType.GOOGLE)
        await("both restored") { hostLog("Purchase completed").size == 2 && PrefAnalytics.pingPurchaseTokens.isEmpty() && PrefAnalytics.consumingPurchaseTokens.isEmpty() }
        // Each order received the token of its own purchase, not the token of the other one.
        assertEquals(tokens, orders.associate { it.id to it.purchaseToken })
        assertTrue(orders.all { it.status == "pinged" })
    }
}
