package tortafen.octomobsdk

import android.app.Application
import tortafen.octomobsdk.exceptions.TortaFenException

/** Java-side access to the one [TortaFen] instance that [TortaFen]'s companion holds. */
object TortaFenHelper {
    @JvmStatic
    fun init(app: Application, secretKey: String, baseUrl: String) = TortaFen.init(app, secretKey, baseUrl)

    /** The SDK instance, or null before [init]. */
    @JvmStatic
    fun getInstance(): TortaFen? = try {
        TortaFen.getInstance()
    } catch (e: TortaFenException) {
        null
    }
}
