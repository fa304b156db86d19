/*
 * Holds one instance built by a supplied creator from an application, a secret and a base URL;
 * init builds it, and getInstance throws TortaFenException until then.
 */
package tortafen.octomobsdk

import android.app.Application
import tortafen.octomobsdk.exceptions.TortaFenException

open class SingletonHolder<out T, App: Application, in SECRET: String, in URL:String>(creator: (App, SECRET, URL) -> T) {
    private var creator: ((App, SECRET, URL) -> T)? = creator

    @Volatile private var holder: T? = null

    val instance: T @JvmName("instance") get() = getInstance()

    @Throws(TortaFenException::class)
    fun getInstance(): T {
        if (holder != null) return holder!!
        synchronized(this) {
            return holder ?: throw TortaFenException("Please, init() the TortaFen SDK first.", 0)
        }
    }
    fun init(app: App, secret: SECRET, baseUrl: URL) {
        holder = creator!!(app, secret, baseUrl)
        // Dropping creator makes a second init throw on creator!!.
        creator = null
    }
}
