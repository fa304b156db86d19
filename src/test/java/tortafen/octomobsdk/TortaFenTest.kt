/*
 * Tests the SDK's lifecycle from register to unRegister. The first test launches the demo game
 * twice: the first start sets up ids and the notification permission and sends no key refresh, and
 * the second start sends a heartbeat at once, refreshes keys 5 s later, shows the guest prompt and
 * repeats the heartbeat hourly until unRegister. The second test registers a plain Activity
 * through registerDeprecated. Robolectric does not launch started activities by itself, so the
 * test builds KludgeActivity from the captured intent. A dynamic proxy records what the SDK
 * reports to the host.
 */
package tortafen.octomobsdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.DialogFragment
import backend.Backend
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testsupport.SdkTest
import tortafen.octomobsdk.shared.PrefUser

/** Init and register, the deprecated register through KludgeActivity, unRegister. */
class TortaFenTest : SdkTest() {

    @Test
    fun registerStartsTheSdkJobsAndUnRegisterStopsThem() {
        val first = launchGame()
        await("game data") { first.tortafenGameUserId > 0 }
        assertTrue(sdk.isReadyForUse())
        assertFalse(PrefUser.internalClientId.isNullOrBlank())
        await("advertising id") { !PrefUser.adverstingClientId.isNullOrBlank() }
        // On this first start the SDK asks for one permission only, the notification one.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first).lastRequestedPermission.requestedPermissions.toList())
        fastForward(5000) // the first start's key refresh falls within a minute of its config: nothing is sent
        closeActivities()

        // A later start, as a guest with a game: heartbeat at once, keys 5 s after register, the guest prompt.
        val keys = calls("/keys").size
        val second = launchGame()
        await("heartbeat") { calls("/heartbeat").size == 1 }
        // Right after the heartbeat the key count is unchanged, because the key refresh runs 5 s
        // after register.
        assertEquals(keys, calls("/keys").size)
        // The guest prompt is not shown yet at this point; it is awaited only after the 5 s have
        // passed.
        assertEquals(null, dialog<DialogFragment>(second, "Inform"))
        fastForward(5000)
        await("key refresh") { calls("/keys").size == keys + 1 }
        await("guest prompt") { dialog<DialogFragment>(second, "Inform")?.view?.let { describe(it) }?.contains("Hey Guest!") == true }

        // The heartbeat repeats hourly until unRegister.
        fastForward(60 * 60 * 1000L)
        await("hourly heartbeat") { calls("/heartbeat").size == 2 }
        sdk.unRegister()
        fastForward(60 * 60 * 1000L)
        runFor(500)
        // After unRegister a further hour passes and the count stays at 2, so the hourly job has
        // stopped.
        assertEquals(2, calls("/heartbeat").size)
    }

    @Test
    fun plainActivityHostRegistersThroughKludgeActivity() {
        val seen = mutableListOf<String>()
        // The proxy implements TortaFenCallBack without naming its methods. Calls declared by Any
        // (equals, hashCode, toString) are skipped, and every other call is recorded as
        // "name:firstArgument".
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TortaFen.TortaFenCallBack::class.java)) { _, m, a ->
            if (m.declaringClass != Any::class.java) seen += m.name + ":" + a?.firstOrNull()
            null
        } as TortaFen.TortaFenCallBack
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        sdk.registerDeprecated(host.get(), callback)
        // registerDeprecated only starts KludgeActivity; the test captures that intent and builds
        // the activity itself.
        val kludgeIntent = shadowOf(app).nextStartedActivity
        assertEquals(KludgeActivity::class.java.name, kludgeIntent.component!!.className)
        val kludge = Robolectric.buildActivity(KludgeActivity::class.java, kludgeIntent).setup()
        try {
            assertTrue(sdk.isReadyForUse())
            await("the host told of the session") { seen.any { it.startsWith("onUserAuthSuccess:") } }
            // The backend holds a single game user with a single player, and that player's id must
            // be the argument of onUserAuthSuccess.
            val userId = Backend.state.gameUsers.single().players.values.single()
            assertEquals("onUserAuthSuccess:$userId", seen.single { it.startsWith("onUserAuthSuccess:") })

            // 2 s after register the host's own activity is brought back to the front.
            fastForward(2000)
            val front = shadowOf(app).nextStartedActivity
            assertEquals(Activity::class.java.name, front.component!!.className)
            assertTrue(front.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        } finally {
            sdk.unRegister()
            kludge.pause().stop().destroy()
            host.pause().stop().destroy()
        }
    }
}
