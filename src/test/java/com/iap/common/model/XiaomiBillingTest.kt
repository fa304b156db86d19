package com.iap.common.model

import android.content.ComponentName
import android.content.Intent
import backend.Backend
import com.iap.common.constants.Constants
import com.iap.common.util.StorageUtil
import com.xiaomi.discover.BillingService
import demo.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.SdkTest
import tortafen.octomobsdk.features.billing.XiaomiOppoPurchaseHelper
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PublishType

/** The Xiaomi billing internals and the Xiaomi purchase: the store's billing service bound, or the H5 page when it can't be. */
class XiaomiBillingTest : SdkTest() {
    /**
     * The intent action the SDK binds to reach the store's billing service; the tests either serve
     * it or make it unbindable.
     */
    private val bindAction = "com.xiaomi.global.payment.BIND_SERVICE"

    /**
     * Resets the fake service's paid flag, so a test that sets it does not affect the next one.
     */
    @After
    fun unpaid() {
        BillingService.paid = false
    }

    /**
     * Collects the messages logged under the tag "TortaFen SDK" that start with prefix; the tests
     * use them to tell which host callback fired.
     */
    private fun hostLog(prefix: String) = ShadowLog.getLogsForTag("TortaFen SDK").map { it.msg }.filter { it.startsWith(prefix) }

    /**
     * Clears any page left by an earlier test, selects the Xiaomi publish type, launches the game,
     * and waits until a guest user id exists and the config has been stored.
     */
    private fun startOnXiaomi(): MainActivity {
        PaymentClientHolder.h5Bridge.webView = null
        sdk.setPublishType(PublishType.XIAOMI)
        return launchGame().also { game -> await("guest session and config") { game.tortafenGameUserId > 0 && !PrefAnalytics.analyticsPending } }
    }

    /**
     * A bound store service leads to native pay mode: an unpaid purchase reports error code 1,
     * then a paid one completes and is pinged back.
     */
    @Test
    fun boundStoreServiceAnswersUnpaidThenAPaidPurchaseCompletes() {
        // Serves the binder of a Robolectric-built BillingService for the bind intent on the
        // store's package.
        val store = Robolectric.buildService(BillingService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(bindAction).setPackage("com.xiaomi.discover"),
            ComponentName("com.xiaomi.discover", BillingService::class.java.name), store)
        val activity = startOnXiaomi()
        await("bound client ready") { XiaomiOppoPurchaseHelper.client?.isReady == true }
        assertEquals("native", UserPropertyEntry.INSTANCE.payMode)

        // BillingService.paid is still false here, so the purchase must end in the payment error
        // callback.
        activity.startPayment("gems_100", null)
        await("onPayError") { hostLog("Payment error").isNotEmpty() }
        assertEquals("Payment error, errorCode=1", hostLog("Payment error").single())

        BillingService.paid = true
        activity.startPayment("gems_1200", null)
        await("onPurchased") { hostLog("Purchase completed").isNotEmpty() }
        // Reads the newest order of the fake backend while holding the lock of Backend.state.
        val order = synchronized(Backend.state) { Backend.state.orders.values.last() }
        assertEquals("gems_1200", order.pack.sku)
        // developerPayload must equal the backend order id, which ties the store purchase to the
        // server transaction.
        assertTrue(hostLog("Purchase completed").single().contains("developerPayload=${order.id}"))
        // The ping is done only when the backend marks the order pinged and the SDK has no
        // purchase tokens left waiting for a ping.
        await("ping answered") { order.status == "pinged" && PrefAnalytics.pingPurchaseTokens.isEmpty() }
    }

    /**
     * When binding fails, the SDK falls back to the H5 page and asks it about stored unknown
     * orders from this package that are recent enough.
     */
    @Test
    fun unboundStoreFallsBackToH5AndAsksThePageAboutUnknownOrders() {
        // Makes every bind to the store action fail, which forces the H5 mode.
        shadowOf(app).declareActionUnbindable(bindAction)
        val now = System.currentTimeMillis()
        fun order(id: String, pkg: String, time: Long) = JSONObject().put("sku", "gems_100").put("orderId", id).put("pkg", pkg).put("orderTime", time)
        // Order 501 is this package's and fresh, 502 is this package's but five days old, and 503
        // belongs to another package.
        StorageUtil.putString(app, "unknown_orders", JSONArray().put(order("501", app.packageName, now))
            .put(order("502", app.packageName, now - 5 * 86_400_000L)).put(order("503", "other.game", now)).toString())

        startOnXiaomi()
        assertEquals("h5", UserPropertyEntry.INSTANCE.payMode)
        // The fake web view fires no page callbacks on its own, so the loop reports a successful
        // load once the H5 page URL is loaded and then waits for the queryPurchases call.
        await("H5 set-up and the unknown orders asked") {
            val url = PaymentClientHolder.h5Bridge.webView?.let { shadowOf(it).lastLoadedUrl }
            // The page loads.
            if (url == Constants.H5_URL) shadowOf(PaymentClientHolder.h5Bridge.webView).performSuccessfulPageLoadClientCallbacks()
            XiaomiOppoPurchaseHelper.client?.isReady == true && url?.startsWith("javascript:window.queryPurchases") == true
        }
        val page = PaymentClientHolder.h5Bridge.webView
        // Only 501 is queried: 502 is too old and 503 belongs to another package.
        assertEquals("javascript:window.queryPurchases('{\"skuType\":\"inapp\",\"orderList\":[{\"id\":\"501\"}]}')", shadowOf(page).lastLoadedUrl)
        val kept = JSONArray(StorageUtil.getString(app, "unknown_orders"))
        // After the query, 502 is removed from storage while 503 is kept for its own game.
        assertEquals(listOf("501", "503"), (0 until kept.length()).map { kept.getJSONObject(it).getString("orderId") })

        // The page answers: order 501 was paid; then it confirms the consume.
        page.onSuccess("""{"code":0,"purchases":[{"orderId":"XM1","productId":"gems_100","purchaseToken":"h5-token","purchaseTime":1,"obfuscatedAccountId":"501"}]}""")
        // The consume request must name the purchase token the page returned.
        await("consume asked") { shadowOf(page).lastLoadedUrl.startsWith("javascript:window.consumePurchase") }
        assertTrue(shadowOf(page).lastLoadedUrl.contains("h5-token"))
        // Code 0 confirms the consume, after which the purchase is reported to the host.
        page.onSuccess("""{"code":0}""")
        await("onPurchased") { hostLog("Purchase completed, sku=gems_100").isNotEmpty() }
        assertTrue(hostLog("Purchase completed").single().contains("developerPayload=501, purchaseToken=h5-token"))
    }
}
