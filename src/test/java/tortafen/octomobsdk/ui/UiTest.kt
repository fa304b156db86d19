package tortafen.octomobsdk.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import demo.MainActivity
import org.robolectric.Shadows.shadowOf
import tortafen.octomobsdk.JavaScriptInterface
import testsupport.SdkTest

/** The SDK's UI as the user and the game reach it: a started game, its dialogs, taps and the pages' part. */
abstract class UiTest : SdkTest() {
    lateinit var game: MainActivity

    fun startGame(): MainActivity {
        game = launchGame()
        await("the guest session and the engine") {
            game.tortafenGameUserId > 0 && describe(game.findViewById(android.R.id.content)).contains("Game:")
        }
        return game
    }

    /** Waits until the dialog fragment tagged [tag] shows its view. */
    fun <T : DialogFragment> shown(tag: String): T {
        await("dialog $tag") { dialog<T>(game, tag)?.view != null }
        return dialog(game, tag)!!
    }

    fun awaitClosed(tag: String) = await("dialog $tag closed") { dialog<DialogFragment>(game, tag) == null }

    /** Taps the shown view whose text is [text]. */
    fun tap(root: View, text: String) {
        fun find(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text?.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        (find(root) ?: throw AssertionError("no '$text' in " + describe(root))).performClick()
    }

    fun text(f: DialogFragment) = describe(f.requireView())

    /** The page's part: a link to [url] followed in [web]. */
    fun navigate(web: WebView, url: String) = web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    })

    /** The page's part: the bridge its script calls. */
    fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("JSInterface") as JavaScriptInterface

    /** Pages opened in a browser tab since the last call. */
    fun openedPages(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.dataString }.toList()
}
