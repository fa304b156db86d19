/*
 * Dialog that shows only a centred spinner on a transparent window; the payment flow calls
 * hideProgress or dismissPayLoad once it no longer needs it.
 */
package tortafen.octomobsdk.ui.pay

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import tortafen.octomobsdk.ui.BaseDialog

/**
 * A spinner shown while the payment session and the server transaction are created.
 */
class PayLoadFragment : BaseDialog() {
	private var progress: ProgressBar? = null

	/**
	 * The layout is built in code: a FrameLayout holding a wrap-content ProgressBar with centre
	 * gravity.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val root = FrameLayout(inflater.context)
		progress = ProgressBar(inflater.context).also {
			root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
		}
		return root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A transparent window background leaves only the spinner visible.
		dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// The fragment can outlive its view, so the spinner reference is dropped here.
		progress = null
	}

	/**
	 * Does nothing once the view is destroyed, because progress is then null.
	 */
	fun hideProgress() {
		progress?.visibility = View.GONE
	}

	/**
	 * Goes through dismissSafely, so a dismiss that fails is logged rather than thrown.
	 */
	fun dismissPayLoad() {
		dismissSafely()
	}
}
