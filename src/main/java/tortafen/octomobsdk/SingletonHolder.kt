package tortafen.octomobsdk

import android.app.Application
import tortafen.octomobsdk.exceptions.TortaFenException

open class SingletonHolder<out T, App: Application, in SECRET: String, in URL:String>(creator: (App, SECRET, URL) -> T) {
    private var creator: ((App, SECRET, URL) -> T)? = creator

    @Volatile private var instance: T? = null

    @Throws(TortaFenException::class)
    fun getInstance(): T {
        if (instance != null) return instance!!
        synchronized(this) {
            return instance ?: throw TortaFenException("Please, init() the TortaFen SDK first.", 0)
        }
    }
    fun init(app: App, secret: SECRET, baseUrl: URL) {
        instance = creator!!(app, secret, baseUrl)
        creator = null
    }
}
