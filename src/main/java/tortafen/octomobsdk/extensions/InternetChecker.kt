/*
 * Checks connectivity by opening a TCP socket to the SDK's base URL on port 80 on a background
 * thread. Constructing an instance starts the check immediately, and the result is delivered to
 * the callback on the main thread. A connection within 1500 ms gives true, while any IOException
 * is reported as an analytics event and gives false.
 */
package tortafen.octomobsdk.extensions

import android.os.AsyncTask
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.events.sendAnalyticEvent

class InternetChecker(val onInternetChecked: (isOnline: Boolean) -> Unit): AsyncTask<Void, Void, Boolean>() {

    init {
        // Starting in init means each instance runs exactly once, and AsyncTask requires execute
        // to be called from the main thread.
        execute()
    }

    override fun doInBackground(vararg voids: Void?): Boolean {
        return try {
            Socket().apply {
                // An unresolvable host or a timeout after 1500 ms throws an IOException, which the
                // catch turns into false.
                connect(InetSocketAddress(TortaFen.getInstance().baseUrl, 80), 1500)
                close()
            }
            true
        } catch (e: IOException) {
            sendAnalyticEvent("error_InternetCheck", e.localizedMessage.toString())
            false
        }
    }

    override fun onPostExecute(result: Boolean) {
        onInternetChecked(result)
    }
}
