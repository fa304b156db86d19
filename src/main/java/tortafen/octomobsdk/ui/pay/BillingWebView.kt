package tortafen.octomobsdk.ui.pay

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import tortafen.octomobsdk.ui.views.BaseWebView
import tortafen.octomobsdk.ui.views.ViewContextFactory

/**
 * The context is wrapped by ViewContextFactory before it reaches BaseWebView. defStyleRes is
 * accepted but not forwarded.
 */
class BillingWebView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyle: Int = 0,
	defStyleRes: Int = 0
) : BaseWebView(ViewContextFactory.wrapContext(context), attrs, defStyle) {
	override val TAG: String = BillingWebView::class.java.simpleName
	lateinit var onSkuSelected: (sku: String, count: Int, type: String) -> Unit

	init {
		configure()
	}

	override fun handleUrl(url: String?) {
		if (url == null) return
		// Expected form: buy://<sku>/<quantity>?type=<type>
		if (!url.startsWith("buy://")) return
		val uri = Uri.parse(url)
		val sku = uri.host
		val qty = uri.lastPathSegment?.toInt() ?: 0
		val type = uri.getQueryParameter("type") ?: "consumable"
		if (sku != null && qty != 0) onSkuSelected(sku, qty, type)
	}

	/**
	 * Every owner assignment runs configure() again.
	 */
	override var owner: Any?
		get() = super.owner
		set(value) {
			super.owner = value
			configure()
		}
}
