/*
 * Shows the game's actions menu as a dialog whose buttons, texts, colors and visibility come from
 * stored preferences, and routes each button to an SDK feature, a browser tab or the inbox.
 * Android calls onCreateView to inflate the binding and onViewCreated to style the view, attach
 * click handlers and set up the language spinner, in that order. The binding lives only between
 * onCreateView and onDestroyView, and every method here reads it with a non-null assertion.
 * Community and support links open on a background coroutine through openAuthUrl, which can first
 * trade the url for one carrying the auth token. A language change asks the user to confirm a
 * restart; on confirmation the server is told, and only after it accepts is the new language
 * stored and a guest login started.
 */
package tortafen.octomobsdk.ui.actions_menu

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chibatching.kotpref.livedata.asLiveData
import com.tortafen.sdk.databinding.DialogActionsMenuBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine
import tortafen.common.extensions.launchSafely
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.common.extensions.setVisibleOrGone
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.extensions.openCustomTab
import tortafen.octomobsdk.extensions.showInbox
import tortafen.octomobsdk.extensions.showQuitDialog
import tortafen.octomobsdk.extensions.LocalizationHelper
import tortafen.octomobsdk.features.auth.GuestLogin
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.request.SwitchLangRequest
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefInbox
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefSupport
import tortafen.octomobsdk.ui.BaseDialog
import tortafen.octomobsdk.ui.DialogFactory
import tortafen.octomobsdk.ui.InformDialog
import tortafen.octomobsdk.ui.langselector.LanguageSelectorAdapter

@SuppressLint("SetTextI18n")
class ActionsMenuDialog : BaseDialog() {
    companion object {
        private const val ZERO = 0
    }

    /**
     * Non-null only while the view exists; any internal caller that touches it outside that window
     * throws a NullPointerException.
     */
    internal var binding: DialogActionsMenuBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DialogActionsMenuBinding.inflate(inflater, container)
        return binding!!.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sent in onCreate and paired with the close event in onDestroy, so each fires once per
        // fragment instance, not once per view recreation.
        sendAnalyticEvent("actions_menu_open", null)
    }

    override fun onDestroy() {
        sendAnalyticEvent("actions_menu_close", null)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears the window's default background so the container color set in applyUiState is the
        // visible backdrop.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Styling runs before listeners are attached, and the spinner is set up last, after the
        // views it depends on are ready.
        applyUiState()
        bindClickListeners()
        updateLangSpinner()
    }

    /** UI **/

    internal fun applyUiState() {
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so bgColor
        // must hold a form such as "#1E1E1E".
        binding!!.rlContainer.background = ColorDrawable(Color.parseColor(PrefGame.bgColor))

        binding!!.header.tvTitle.text = ""
        binding!!.btAuth.text = LocalizationHelper.localize("Account login")
        binding!!.btBuy.text = LocalizationHelper.localize("Add funds")
        binding!!.btCommunity.text = LocalizationHelper.localize("Community")
        binding!!.btExitGame.text = LocalizationHelper.localize("Close the game")
        binding!!.btServer.text = LocalizationHelper.localize("Server selection")
        binding!!.btSupport.text = LocalizationHelper.localize("Support")
        binding!!.tvInbox.text = LocalizationHelper.localize("Inbox")

        // Both conditions must hold: a blank URL such as "" hides the button even when
        // showBtCommunity is true.
        binding!!.btCommunity.setVisibleOrGone(PrefGame.communityURL.isNullOrBlank().not() && PrefGame.showBtCommunity)
        // Visible when either a support URL or a Zendesk app id is set, and only if showBtSupport
        // is also true.
        binding!!.btSupport.setVisibleOrGone((PrefGame.supportURL.isNullOrBlank().not() || PrefSupport.zendeskAppId.isNullOrBlank().not()) && PrefGame.showBtSupport)
        binding!!.btAuth.setVisibleOrGone(PrefGame.showBtAuth)
        binding!!.btBuy.setVisibleOrGone(PrefGame.showBtBuy)
        binding!!.btExitGame.setVisibleOrGone(PrefGame.showBtExit)
        binding!!.btServer.setVisibleOrGone(PrefGame.showBtServer)

        // Unlike the buttons, the inbox row has no show flag and depends only on the inbox URL
        // being non-blank.
        binding!!.rlInbox.setVisibleOrGone(PrefInbox.inboxURL.isNullOrBlank().not())

        // The view is the lifecycle owner, so the observer goes with the view.
        PrefInbox.asLiveData(PrefInbox::inboxUnreadCount).observe(viewLifecycleOwner, ::updateUnreadCount)

        // Gives for example "TortaFen 1.7.53-g-release" for a publish type named RELEASE.
        binding!!.tvVersion.text = "TortaFen 1.7.53-${"gms".first()}-${PrefGame.publishType.toString().lowercase()}"
    }

    private fun bindClickListeners() {
        binding!!.header.btClose.setOnClickListener { onCloseButton(it) }
        binding!!.btExitGame.setOnClickListener(::closeGame)
        binding!!.btAuth.setOnClickListener(::startAuth)
        binding!!.btServer.setOnClickListener(::changeServer)
        binding!!.btBuy.setOnClickListener(::startPayment)
        binding!!.btCommunity.setOnClickListener(::openCommunity)
        binding!!.btSupport.setOnClickListener(::openSupport)
        binding!!.rlInbox.setOnClickListener(::openInbox)
    }

    private fun updateLangSpinner() {
        // Returns when detached, since requireContext below would throw.
        context ?: return

        // With zero or one supported language there is nothing to choose, so the spinner is
        // hidden; when the user is not logged in it is left untouched.
        if (PrefGame.supportedLangs.size < 2) {
            binding!!.spLangs.visibility = View.GONE
        } else if (PrefSession.loginState != LoginState.NONE) {
            binding!!.spLangs.adapter = LanguageSelectorAdapter(requireContext())
            // The listener is detached while the spinner is moved to the current language, so that
            // selection is not treated as a user's choice; it is reattached below.
            binding!!.spLangs.onItemSelectedListener = null

            // Matches country codes case-insensitively against the current language, so "EN"
            // matches "en"; indexOfFirst gives -1 when none match.
            val index = (binding!!.spLangs.adapter as LanguageSelectorAdapter).languages.map { it.countryCode }
                .indexOfFirst { it.equals(PrefGame.currentLang, true) }
            // Passing false sets the position without animating the change.
            binding!!.spLangs.setSelection(index, false)
            binding!!.spLangs.onItemSelectedListener = LanguageSpinnerListener(this)
        }
    }

    // When enabled, the url is first exchanged for one carrying the auth token
    internal suspend fun openAuthUrl(urlParam: String, target: Context? = context) {
        // Suspends until the continuation handed to RequestLinkCallback is resumed; the value it
        // is resumed with becomes the url to open.
        val url = if (PrefGame.useAuthToken4SupportLinks) {
            suspendCoroutine { continuation ->
                TortafenApi.withApi("https://auth.", RequestLinkCallback(urlParam, continuation))
            }
        } else {
            urlParam
        }

        // With no context, nothing is opened.
        target?.openCustomTab(url)
    }

    /** ACTIONS **/

    private fun startAuth(v: View) {
        // Each action button hands off to the matching feature on the TortaFen singleton.
        TortaFen.getInstance()._auth.auth()
    }

    private fun onCloseButton(v: View) {
        dismissSafely()
    }

    private fun startPayment(v: View) {
        TortaFen.getInstance()._pay.pay()
    }

    private fun changeServer(v: View) {
        TortaFen.getInstance()._server.changeServer()
    }

    private fun closeGame(v: View) {
        // The activity may be null here, so showQuitDialog is called on a nullable receiver.
        activity.showQuitDialog()
    }

    private fun openCommunity(v: View) {
        // Only values containing "http" are opened; a value like "example.org" does nothing. The
        // URL is read again inside the coroutine, so a value cleared in the meantime opens
        // nothing.
        if (PrefGame.communityURL?.contains("http") == true) {
            CoroutineScope(Dispatchers.Default).launch { PrefGame.communityURL?.let { openAuthUrl(it) } }
        }
    }

    /**
     * The target parameter lets callers open the link in a context other than this dialog's; v is
     * unused and may be null.
     */
    internal fun openSupport(v: View?, target: Context? = context) {
        if (PrefGame.supportURL?.contains("http") == true) {
            CoroutineScope(Dispatchers.Default).launch { PrefGame.supportURL?.let { openAuthUrl(it, target) } }
        }
    }

    internal fun showChangeLangDialog(lang: String) {
        try {
            // The transaction is begun before the duplicate check and stays uncommitted when a
            // dialog is already showing.
            val ft = activity?.supportFragmentManager?.beginTransaction()
            val prev = activity?.supportFragmentManager?.findFragmentByTag("Change lang")

            // The "Change lang" tag keeps a second confirmation dialog from stacking on one
            // already shown.
            if (prev == null) {
                val restartConfirmationDialog = DialogFactory.create(
                    InformDialog.DEFAULT_TYPE,
                    "",
                    LocalizationHelper.localize("In order to change languages, you need to restart the game. Restart now?")
                )
                // Cancelling puts the spinner back on the stored language, which has not changed
                // yet.
                restartConfirmationDialog.onCancel = {
                    updateLangSpinner()
                    restartConfirmationDialog.dismissSafely()
                }
                // The dialog stays open after confirm until the switch succeeds; the error
                // callback in requestLangSwitch is empty, so on failure it remains open.
                restartConfirmationDialog.autoDismiss = false
                restartConfirmationDialog.onConfirm = {
                    requestLangSwitch(lang) {
                        // Runs only after the server accepted the new language and it was stored.
                        GuestLogin.loginAsGuest {}
                        restartConfirmationDialog.dismissSafely()
                    }
                }

                ft?.add(restartConfirmationDialog, "Change lang")
                ft?.commitAllowingStateLoss()
                // Runs the add at once so a quick second call finds the tag; if the fragment
                // manager refuses, the IllegalStateException is caught below.
                activity?.supportFragmentManager?.executePendingTransactions()
            }
        } catch (ex: IllegalStateException) {
            // Currently the state is such that a transaction can not be performed
        }
    }

    /** LOGIC **/

    private fun updateUnreadCount(count: Int) {
        // The badge is shown only for a positive count, so a count of 0 hides it.
        binding!!.tvUnreadCount.setVisibleOrGone(count > ZERO)
        binding!!.tvUnreadCount.text = count.toString()
    }

    private fun openInbox(v: View) {
        // No inbox URL means nothing opens.
        val url = PrefInbox.inboxURL ?: return
        activity?.showInbox(url, false)
    }

    /**
     * The response is handled by a LanguageApplier given the language, this dialog and the
     * optional onApplied callback.
     */
    internal fun sendLangSwitch(lang: String, onApplied: (() -> Unit)?) {
        TortafenApi.withApi("https://core.") {
            it.switchLang(request = SwitchLangRequest(lang)).launchSafely(LanguageApplier(lang, this, onApplied))
        }
    }

    /**
     * PrefGame.currentLang is written only inside the success block, so a failed request leaves
     * the stored language unchanged.
     */
    private fun requestLangSwitch(lang: String, successHandler: () -> Unit) {
        TortafenApi.withApi("https://core.") {
            it.switchLang(
                request = SwitchLangRequest(lang)
            ).launchSafelyWithErrorCallback(
                block = {
                    PrefGame.currentLang = lang
                    successHandler()
                },
                errorBack = {}
            )
        }
    }
}
