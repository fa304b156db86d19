package demo

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import backend.Backend
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import testsupport.SdkTest

/** The host's getters and its network check, settings dialog and md5. */
class MainActivityTest : SdkTest() {

    @Test
    fun gettersGiveTheGameItsSession() {
        val game = launchGame()
        // Both values arrive asynchronously after launch, so the assertions wait until the id is
        // positive and the pack JSON is non-empty.
        await("game data and packs") { game.tortafenGameUserId > 0 && !game.payablePacks.isNullOrEmpty() }
        val packs = JSONArray(game.payablePacks)
        assertEquals(listOf("gems_100", "gems_500", "gems_1200"), (0 until packs.length()).map { packs.getJSONObject(it).getString("pack_id") })
        assertEquals("en", game.tortafenLanguage)
        val user = Backend.state.gameUsers.single()
        assertEquals(user.players.values.single(), game.tortafenGameUserId)
        assertEquals(user, Backend.state.signatures[game.tortafenSignature])
        // The host records a server only when the game changes it (onServerChanged).
        assertEquals("", game.tortafenServerId)
    }

    @Test
    fun networkCheckSettingsDialogAndMd5() {
        val game = launchGame()
        await("game data") { game.tortafenGameUserId > 0 } // the start settles before the activity is finished
        assertTrue(game.isOpenNetwork(game))
        val connectivity = game.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        )
        assertFalse(game.isOpenNetwork(game))

        // nextStartedActivityForResult removes one queued start on each read, so emptying the
        // queue here makes the read after the click return the settings intent and not an earlier
        // one.
        while (shadowOf(game).nextStartedActivityForResult != null) Unit // the SDK's permission request
        game.settingNetwork(game, 7)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("连接失败，请检查网络或与开发商联系", shadowOf(dialog).title)
        assertEquals("是否对网络进行设置?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs whatever the click posted to the main looper that is due now, without moving the
        // looper's clock.
        fastForward(0)
        val settings = shadowOf(game).nextStartedActivityForResult
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.action)
        assertEquals(7, settings.requestCode)
        assertFalse(game.isFinishing)

        game.settingNetwork(game, 7)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        fastForward(0)
        assertTrue(game.isFinishing)

        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MainActivity.md5(""))
        assertEquals("5d41402abc4b2a76b9719d911017c592", MainActivity.md5("hello"))
    }
}
