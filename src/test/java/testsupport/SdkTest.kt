package testsupport

import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import backend.Backend
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.pref.StringSetPref
import demo.GameApplication
import demo.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.lifecycle.ActivityLifecycleTracker
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefInbox
import tortafen.octomobsdk.shared.PrefLocales
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefSupport
import tortafen.octomobsdk.shared.PrefUI
import tortafen.octomobsdk.shared.PrefUser
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The app as a device runs it: a new process for each test (the SDK singleton and the stored
 * preferences start empty, as after an install), then GameApplication.onCreate.
 */
class FreshInstallApp : GameApplication() {
    override fun onCreate() {
        val holder = TortaFen.Companion
        val ctor = TortaFen::class.java.getDeclaredConstructor(Application::class.java, String::class.java, String::class.java)
        val creator: (Application, String, String) -> TortaFen = { a, s, u -> ctor.newInstance(a, s, u) }
        val fields = holder.javaClass.superclass.declaredFields.associateBy { it.name }
        fields.getValue("holder").apply { isAccessible = true }.set(holder, null)
        fields.getValue("creator").apply { isAccessible = true }.set(holder, creator)
        tortafen.octomobsdk.features.auth.Auth.gameLoginInProgress = false // no game login in flight in a new process
        com.google.firebase.FirebaseApp.clearInstancesForTest()
        Kotpref.init(this)
        listOf<KotprefModel>(PrefAnalytics, PrefGame, PrefInbox, PrefLocales, PrefSession, PrefSupport, PrefUI, PrefUser)
            .forEach { it.clear(); forgetCachedSets(it) }
        super.onCreate()
        tortafen.octomobsdk.network.ApiClient.semaphore.let { if (it.availablePermits == 0) it.release() } // nor an API call
    }

    /** A string-set pref keeps its set in memory past clear(): drop it, so it is read from the cleared store. */
    private fun forgetCachedSets(model: KotprefModel) = model.javaClass.declaredFields.forEach { f ->
        val pref = f.apply { isAccessible = true }.get(model) as? StringSetPref ?: return@forEach
        StringSetPref::class.java.getDeclaredField("stringSet").apply { isAccessible = true }.set(pref, null)
    }
}

/** Base of the app's tests: the backend stand-in, the device's id and agent, and a clock driven in real time. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FreshInstallApp::class)
abstract class SdkTest {
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startDevice() {
        useDeviceHttpStack()
        Backend.start()
        Backend.reset()
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        // A new process has no started activity (another test may have left one started).
        ActivityLifecycleTracker::class.java.getDeclaredField("activityCount").apply { isAccessible = true }.setInt(null, 0)
    }

    /**
     * HttpURLConnection as a device serves it, through Android's own OkHttp (com.android.okhttp), once per
     * JVM. Robolectric leaves it to the JDK's, which refuses a GET in chunked streaming mode, as the Facebook
     * SDK's Graph requests are sent ("cannot write to a URLConnection if doOutput=false").
     */
    private fun useDeviceHttpStack() {
        if (System.getProperties().putIfAbsent("device.httpStack", "android") != null) return
        URL.setURLStreamHandlerFactory { protocol ->
            when (protocol) {
                "https" -> com.android.okhttp.HttpsHandler()
                "http" -> com.android.okhttp.HttpHandler()
                else -> null
            }
        }
    }

    @After
    fun closeActivities() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        settle()
    }

    /**
     * Lets the app's calls still in flight end in this test, as in a process that lives on: left running,
     * their answers land in the next test (same JVM and main looper) and store in its fresh install what
     * the previous backend handed out. OkHttp names a call's thread after its URL while the call runs.
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 10_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (Thread.getAllStackTraces().keys.any {
                    it.name.startsWith("OkHttp http") || it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE
                }) quietSince = System.currentTimeMillis()
            Thread.sleep(10)
        }
    }

    val app: Application get() = org.robolectric.RuntimeEnvironment.getApplication()

    val sdk: TortaFen get() = TortaFen.getInstance()

    fun <T : FragmentActivity> launch(type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type).also { controllers += it }.setup()

    fun launchGame(): MainActivity = launch(MainActivity::class.java).get()

    /** Runs the main looper for [ms] of real time (the looper's clock kept in step) or until [done]. */
    fun runFor(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Moves the looper's clock [ms] ahead at once, running what falls due (the SDK's fixed delays). */
    fun fastForward(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Waits (at most 20 s) for [done]; fails the test with [what] when it never holds. */
    fun await(what: String, done: () -> Boolean) {
        if (!runFor(20_000, done)) throw AssertionError("timed out waiting for $what")
    }

    fun calls(pathPart: String) = Backend.calls.filter { pathPart in it.path }

    /** The dialog fragment shown under [tag] in [activity], if any. */
    fun <T : DialogFragment> dialog(activity: FragmentActivity, tag: String): T? {
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.findFragmentByTag(tag) as T?
    }

    /** The dialogs showing now (native ones and dialog fragments). */
    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The first view under [root] showing [text] (a button, a text). */
    fun viewWithText(root: View, text: String): View? {
        if (root is TextView && root.text?.toString()?.contains(text) == true) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** What a user sees in [root]: texts, [buttons], hints of fields, web pages. */
    fun describe(root: View): String {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            when (v) {
                is WebView -> out += "web:" + shadowOf(v).lastLoadedUrl
                is EditText -> out += "field:" + (v.hint ?: "") + (if (v.text.isNullOrEmpty()) "" else "=" + v.text)
                is Button -> out += "[" + v.text + "]"
                is TextView -> if (!v.text.isNullOrBlank()) out += v.text.toString()
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out.joinToString(" | ")
    }
}
