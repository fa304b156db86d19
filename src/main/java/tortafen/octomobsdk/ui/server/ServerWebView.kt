package tortafen.octomobsdk.ui.server

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.views.BaseWebView
import tortafen.octomobsdk.ui.views.ViewContextFactory

class ServerWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : BaseWebView(ViewContextFactory.wrapContext(context), attrs, defStyle) {

    override val TAG = "ServerWebView"
    lateinit var onServerSelected : (Int)-> Unit

    init {
        super.configure()
    }

    /**
     * Setting the owner re-runs configure so that the JavaScript interface is rebuilt with the new
     * owner.
     */
    override var owner: Any?
        get() = super.owner
        set(value) {
            super.owner = value
            super.configure()
        }

    // server://<id> links carry the selected server id as their host
    override fun handleUrl(url: String?) {
        url?.let {
            if (it.startsWith("server://")) {
                val host = Uri.parse(it).host
                onServerSelected(host?.toIntOrNull() ?: 0)
            }
        }
    }

    private fun getServerUrl(): String =
        "https://core.${TortaFen.instance.baseUrl}/api/v2/game-servers/window?session_key=${PrefSession.gameSessionKey}"


    fun loadServerWindow(){
        loadUrl(getServerUrl())
    }
}
