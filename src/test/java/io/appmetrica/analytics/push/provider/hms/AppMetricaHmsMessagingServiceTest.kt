/*
 * Builds the HMS messaging service through Robolectric and feeds it one JSON push, one non-JSON
 * push and a new token. It then reads what reached PushServiceFacade's static last push, token and
 * provider fields.
 */
package io.appmetrica.analytics.push.provider.hms

import com.huawei.hms.push.RemoteMessage
import io.appmetrica.analytics.push.coreutils.internal.PushServiceFacade
import io.appmetrica.analytics.push.provider.hms.impl.k
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import testsupport.SdkTest

/** The HMS half of the push handling: what Push Kit hands the service reaches the push facade. */
class AppMetricaHmsMessagingServiceTest : SdkTest() {
    /**
     * Those fields are static and outlive the test, so they are cleared after each one.
     */
    @After
    fun forget() {
        PushServiceFacade.lastPush = null
        PushServiceFacade.lastToken = null
        PushServiceFacade.lastProvider = null
    }

    @Test
    fun messageAndNewTokenReachThePushFacade() {
        // create() runs the service's onCreate before its callbacks are called directly.
        val service = Robolectric.buildService(AppMetricaHmsMessagingService::class.java).create().get()

        service.onMessageReceived(RemoteMessage("""{"title":"Hi","count":3,"payload":{"a":1}}"""))
        val push = PushServiceFacade.lastPush!!
        assertEquals("hms", PushServiceFacade.lastProvider)
        // Each top-level key becomes a string: the number 3 turns into "3" and the nested object
        // into its JSON text.
        assertEquals(setOf("title", "count", "payload"), push.keySet())
        assertEquals("Hi", push.getString("title"))
        assertEquals("3", push.getString("count"))
        assertEquals("""{"a":1}""", push.getString("payload"))

        // Data that is no JSON object still reaches the facade, as an empty bundle.
        service.onMessageReceived(RemoteMessage("not json"))
        assertTrue(PushServiceFacade.lastPush!!.isEmpty)

        service.onNewToken("hms-token-1")
        assertEquals("hms-token-1", PushServiceFacade.lastToken)
        assertEquals("hms-token-1", k.a.e)
        assertEquals(0L, k.a.c.count)
    }
}
