/*
 * Payment dialog that opens a billing session on the server and then shows its payment page.
 * Creation and destruction send shop_open and shop_close analytic events, and once the view exists
 * a progress bar shows while the session request runs. On success the session id is stored and the
 * web view is reinitialised. For standalone publishing the page opens in a custom tab and the
 * dialog closes; otherwise the page loads inside the web view. Purchases picked in the web view
 * then reach payListener together with the session id, so payListener must be set before the user
 * can buy.
 */
package tortafen.octomobsdk.ui.pay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.viewbinding.ViewBindings
import com.tortafen.sdk.R
import com.tortafen.sdk.databinding.DialogPayBinding
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.extensions.openCustomTab
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.request.billing.BillingOptions
import tortafen.octomobsdk.network.request.billing.BillingSessionRequest
import tortafen.octomobsdk.network.request.billing.BillingTransitData
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PublishType
import tortafen.octomobsdk.ui.BaseDialog

class PayDialogFragment: BaseDialog() {
	var binding: DialogPayBinding? = null
	var sessionId: String? = null
	lateinit var payListener: (sku: String, quantity: Int, type: String, session: String) -> Unit
	var transitData: BillingTransitData? = null
	var promoCode: String? = null
	/**
	 * With session id "s1" this gives core.<baseUrl>/payment-sessions/s1/window over https.
	 */
	private fun buildPaymentUrl(sessionId: String): String {
		return "https://core.${TortaFen.instance.baseUrl}/payment-sessions/${sessionId}/window"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		sendAnalyticEvent("shop_open", null)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.dialog_pay, container, false)
		var missingId = R.id.pb
		val pb = ViewBindings.findChildViewById<ProgressBar>(view, missingId)
		if (pb != null) {
			missingId = R.id.wv
			val wv = ViewBindings.findChildViewById<BillingWebView>(view, missingId)
			if (wv != null) {
				val root = view as RelativeLayout
				binding = DialogPayBinding(root, pb, wv)
				return root
			}
		}
		throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
	}

	override fun onDestroy() {
		sendAnalyticEvent("shop_close", null)
		super.onDestroy()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Dropping the binding here stops the fragment from holding views that no longer belong to
		// a window.
		binding = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
		loadBillingSession()
	}

	private fun setupSkuListener() {
		// This is called only after sessionId is set from the response, so the guard passes there;
		// the closure reads sessionId when a product is selected.
		if (sessionId == null) return
		binding!!.wv.onSkuSelected = { sku, quantity, type ->
			payListener(sku, quantity, type, sessionId!!)
		}
	}

	private fun loadBillingSession() {
		binding!!.pb.visibility = View.VISIBLE
		TortafenApi.withApi("https://core.") { this.requestBillingSession(it) }
	}

	private fun requestBillingSession(api: TortafenApi) {
		val gameId = PrefSession.gameId
		// The transit data and the promo code are both optional, so either may be null in the
		// request.
		val request = BillingSessionRequest(options = BillingOptions(transitData?.data, promoCode))
		api.initBillingSession(request = request, gameId = gameId).launchSafelyWithErrorCallback({ session ->
			binding!!.pb.visibility = View.GONE
			sessionId = session.id
			// Setting owner reinitialises the web view before any URL is loaded.
			binding!!.wv.owner = this
			when (PrefGame.publishType) {
				PublishType.STANDALONE -> {
					context?.openCustomTab(buildPaymentUrl(session.id))
					dismissSafely()
				}
				else -> binding!!.wv.loadUrl(buildPaymentUrl(session.id))
			}
			setupSkuListener()
		}, {  })
	}
}
