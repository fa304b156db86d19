/*
 * Shows the account dialog, where the user signs in with e-mail and password, creates an account,
 * picks a social provider, continues as a guest or logs out. onViewCreated hooks the Auth
 * instance's loginCallback. It then calls updateViews, which sets visibility from the current mode
 * and stored preferences, then bindListeners, and it fills the language spinner when at least two
 * languages are supported. Switching between login and register sets mode and re-runs updateViews.
 * E-mail requests go through TortafenApi and hand sessions to completion helpers. onDestroyView
 * nulls the binding and clears the callback, so every view access uses safe calls.
 */
package tortafen.octomobsdk.ui.auth

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.Toast
import androidx.core.view.children
import com.tortafen.sdk.R
import com.tortafen.sdk.databinding.FragmentAuthBinding
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.common.extensions.setVisibleOrGone
import tortafen.common.network.ApiError
import tortafen.common.network.showLoginProgressWarning
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.exceptions.TortaFenException
import tortafen.octomobsdk.extensions.LocalizationHelper.localize
import tortafen.octomobsdk.extensions.openCustomTab
import tortafen.octomobsdk.features.auth.Auth
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.request.RegisterRequest
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUI
import tortafen.octomobsdk.shared.PrefUser
import tortafen.octomobsdk.ui.BaseDialog
import tortafen.octomobsdk.ui.langselector.LanguageSelectorAdapter
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.SocialProvider

class AuthFragment : BaseDialog() {

    companion object {
        const val INITIAL_MODE = 0

        // Places the grid children row by row into the given number of columns
        @JvmStatic
        fun arrangeButtons(layout: GridLayout?, columnAmount: Int) {
            var row = 0
            var column = 0
            // Children are placed in order, moving to the next row when the column reaches
            // columnAmount. For example, with columnAmount 2 and three children the specs are
            // (0,0), (0,1) and (1,0). Weight 1f makes the columns share the width evenly.
            layout?.children?.forEach {
                with(it.layoutParams as GridLayout.LayoutParams) {
                    columnSpec = GridLayout.spec(column, 1, 1f)
                    rowSpec = GridLayout.spec(row, 1, 1f)

                    column += 1
                    if (column == columnAmount) {
                        row += 1
                        column = 0
                    }
                }
            }
            layout?.requestLayout()
            // The column count is set after every child's spec has been rewritten, so shrinking
            // from 4 to 2 columns never leaves a child pointing past the new count.
            layout?.columnCount = columnAmount
        }
    }

    /**
     * This may be set from outside before the view is created; otherwise onViewCreated takes it
     * from the TortaFen singleton.
     */
    lateinit var auth: Auth
    @JvmField
    var binding: FragmentAuthBinding? = null
    /**
     * Only REGISTER overrides the screen; any other value lets getCurrentMode decide from the
     * login state.
     */
    var mode = AuthScreen.LOGIN

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentAuthBinding.inflate(inflater, container)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Clearing the callback stops a late login result from reaching this dialog after its
        // views are gone.
        auth.loginCallback = null
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // Removing these flags lets the dialog's text fields take focus and bring up the soft
        // keyboard.
        dialog.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A transparent window background lets the layout's own background and shape show through.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        if (!::auth.isInitialized)
            auth = TortaFen.getInstance()._auth

        // Any result hides the progress bar, but the dialog closes only for a non-null result, so
        // a null result leaves the user on the form.
        auth.loginCallback = { loginResult ->
            binding?.progressBar?.visibility = View.GONE
            loginResult?.let { dismissSafely() }
        }

        updateViews()
        bindListeners()

        // With fewer than two languages there is nothing to choose, so the spinner is hidden.
        if (PrefGame.supportedLangs.size < 2) {
            binding?.languageSpinner?.visibility = View.GONE
        } else {
            binding?.languageSpinner?.adapter = LanguageSelectorAdapter(requireContext())
            // The listener is detached while the current language is selected programmatically, so
            // that selection does not fire a language change. It is reattached afterwards.
            binding?.languageSpinner?.onItemSelectedListener = null
            binding?.languageSpinner?.run {
                // indexOfFirst compares country codes case-insensitively and yields -1 when none
                // matches the current language.
                setSelection((adapter as LanguageSelectorAdapter).buildLanguageList()
                    .indexOfFirst { it.countryCode.equals(PrefGame.currentLang, true) }, false)
            }
            binding?.languageSpinner?.onItemSelectedListener = LanguageSelectListener(this)
        }
    }

    /**
     * An explicit REGISTER mode wins. Otherwise a guest or absent login shows the login screen,
     * and any other login state shows the logout screen. For example, mode LOGIN with a GUEST
     * state gives LOGIN.
     */
    fun getCurrentMode(): AuthScreen {
        return when {
            mode == AuthScreen.REGISTER -> AuthScreen.REGISTER
            PrefSession.loginState == LoginState.GUEST || PrefSession.loginState == LoginState.NONE -> AuthScreen.LOGIN
            PrefSession.loginState == LoginState.GUEST || PrefSession.loginState == LoginState.NONE -> AuthScreen.LOGIN
            else -> AuthScreen.LOGOUT
        }
    }

    fun updateViews() {
        // Change visibility for controls depending on screen mode
        binding?.run {
            languageSpinner.setVisibleOrGone(
                getCurrentMode() == AuthScreen.LOGIN ||
                        getCurrentMode() == AuthScreen.REGISTER
            )
            btnFacebook.setVisibleOrGone(PrefUI.showFBLoginButton)
            btnGoogle.setVisibleOrGone(PrefUI.showGoogleLoginButton)
            btnGooglePlay.setVisibleOrGone(PrefUI.showGooglePlayLoginButton)
            btnVk.setVisibleOrGone(PrefUI.showVKLoginButton)
            btnHuawei.setVisibleOrGone(PrefUI.showHWLoginButton)

            var visibleItemsCount = 0

            // Hidden providers are removed from the grid so arrangeButtons lays out only the ones
            // that remain; this counts up to four providers.
            if (PrefUI.showFBLoginButton) visibleItemsCount += 1 else buttonGrid.removeView(btnFacebook)
            if (PrefUI.showGoogleLoginButton) visibleItemsCount += 1 else buttonGrid.removeView(btnGoogle)
            if (PrefUI.showGooglePlayLoginButton) visibleItemsCount += 1 else buttonGrid.removeView(btnGooglePlay)
            if (PrefUI.showVKLoginButton) visibleItemsCount += 1 else buttonGrid.removeView(btnVk)

            // For example, two visible providers give one row of four columns with the divider
            // shown, while zero or four give two columns and no divider.
            if (visibleItemsCount in 1..3) {
                arrangeButtons(buttonGrid, 4)
                orDivider.visibility = View.VISIBLE
            } else {
                arrangeButtons(buttonGrid, 2)
                orDivider.visibility = View.GONE
            }

            // Texts are rebound on every refresh, so the current localization is applied whenever
            // the mode changes.
            bindTexts()

            layoutLogin.setVisibleOrGone(
                getCurrentMode() == AuthScreen.LOGIN ||
                        getCurrentMode() == AuthScreen.REGISTER
            )
            layoutLogout.setVisibleOrGone(getCurrentMode() == AuthScreen.LOGOUT)
            etConfirmPassword.setVisibleOrGone(getCurrentMode() == AuthScreen.REGISTER)
            btnLogin.setVisibleOrGone(getCurrentMode() != AuthScreen.REGISTER)
            btnCreateAccount.setVisibleOrGone(getCurrentMode() == AuthScreen.REGISTER)
            btnRegisterMode.setVisibleOrGone(getCurrentMode() == AuthScreen.LOGIN)
            tvLogin.setVisibleOrGone(getCurrentMode() == AuthScreen.REGISTER)

            // The link is shown only for a non-blank restore URL, which the non-null assertion in
            // onForgotPasswordClick relies on.
            tvForgotPassword.setVisibleOrGone(PrefGame.passwordRestoreURL?.isNotBlank() == true)
            // Once the session is already a guest, the guest link is hidden.
            tvGuest.setVisibleOrGone(PrefSession.loginState != LoginState.GUEST)

            tvAccount.text = "${localize("Account")}: ${PrefSession.gameUserGUID}"
            // Plain assignment replaces every other paint flag, unlike bindTexts, which ORs the
            // underline flag into the existing flags.
            tvAccount.paintFlags = Paint.UNDERLINE_TEXT_FLAG

            tvLoggedInBy.text = "${localize("Logged in by:")} ${PrefUser.platform}"

            // This is 'g', so the version text reads like "TortaFen 1.7.53-g-" followed by the
            // lowercased publish type.
            val buildVariant = "gms".first()
            val publishType = PrefGame.publishType.toString().lowercase()
            tvVersion.text = "TortaFen 1.7.53-$buildVariant-$publishType"

            // The else branch covers LOGOUT, where the e-mail layout is hidden anyway.
            tvOrUseEmail.text = when (getCurrentMode()) {
                AuthScreen.LOGIN -> localize("or use your e-mail")
                AuthScreen.REGISTER -> localize("or register with your e-mail")
                else -> localize("or use your e-mail")
            }

            tvTerms.setVisibleOrGone(!PrefGame.agreementURL.isNullOrBlank())
        }
    }

    /**
     * In the shown code this is called only from onViewCreated, so the text watchers are added
     * once per created view. Touch handlers on the link texts also trigger their click listeners
     * through performClick.
     */
    fun bindListeners() {
        binding?.toolbar?.backButton?.setOnClickListener { onBackClick() }
        binding?.btnFacebook?.setOnClickListener { onFacebookClick() }
        binding?.btnVk?.setOnClickListener { onVkClick() }
        binding?.btnGoogle?.setOnClickListener { onGoogleClick() }
        binding?.btnGooglePlay?.setOnClickListener { onGooglePlayClick() }
        binding?.btnHuawei?.setOnClickListener { onHuaweiClick() }
        binding?.btnRegisterMode?.setOnClickListener { onRegisterModeClick() }
        binding?.btnCreateAccount?.setOnClickListener { onCreateAccountClick() }
        binding?.btnLogin?.setOnClickListener { requestAuth(false) }
        binding?.btnLogout?.setOnClickListener { onLogoutClick() }
        binding?.tvGuest?.setOnTouchListener { v, event -> onGuestLinkTouch(v, event) }
        binding?.tvGuest?.setOnClickListener { onGuestClick() }
        binding?.tvForgotPassword?.setOnClickListener { onForgotPasswordClick() }
        binding?.tvForgotPassword?.setOnTouchListener { v, event -> onForgotPasswordTouch(v, event) }
        binding?.tvLogin?.setOnClickListener { onLoginModeClick() }
        binding?.tvLogin?.setOnTouchListener { v, event -> onLoginLinkTouch(v, event) }
        binding?.tvAccount?.setOnClickListener { onAccountCopyClick() }
        binding?.etEmail?.addTextChangedListener(EmailTextWatcher(this))
        binding?.etPassword?.addTextChangedListener(PasswordTextWatcher(this))
        binding?.etConfirmPassword?.addTextChangedListener(PasswordMatchWatcher(this))
        binding?.tvTerms?.setOnClickListener { onTermsClick() }
        binding?.tvVersion?.setOnLongClickListener { onDebugLongClick() }
    }

    private fun onForgotPasswordClick() {
        // This throws if the URL is null; updateViews makes the link visible only when the URL is
        // non-blank.
        val url = PrefGame.passwordRestoreURL!!
        context?.openCustomTab(url)
    }

    private fun onTermsClick() {
        // A null agreement URL makes the tap do nothing.
        PrefGame.agreementURL?.also { context?.openCustomTab(it) }
    }

    /**
     * Returning true consumes the long press, so no click follows. The debug flag is stored in
     * PrefAnalytics rather than on this dialog.
     */
    private fun onDebugLongClick() = true.also {
        PrefAnalytics.forceUseDebugProperties = true
        activity?.also { Toast.makeText(it, "Debug mode", Toast.LENGTH_SHORT).show() }
    }

    private fun onAccountCopyClick() {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is the localized "Account" text, and the clip content is the GUID's
        // string form.
        ClipData.newPlainText(localize("Account"), PrefSession.gameUserGUID.toString()).also {
            clipboard.setPrimaryClip(it)
        }
        Toast.makeText(requireActivity(), "Copied", Toast.LENGTH_SHORT).show()
        Log.i(logTag, "Copied ${PrefSession.gameUserGUID}")
    }

    private fun onLoginModeClick() {
        mode = AuthScreen.LOGIN
        updateViews()
    }

    /**
     * Returning true for every event bypasses normal click detection, so the explicit performClick
     * on ACTION_UP is what fires the click listener. The text stays white while pressed and
     * returns to the action colour on release.
     */
    private fun onLoginLinkTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> binding?.tvLogin?.setTextColor(resources.getColor(R.color.colorWhite, null))
            MotionEvent.ACTION_UP -> {
                v.performClick()
                binding?.tvLogin?.setTextColor(resources.getColor(R.color.colorTextAction, null))
            }
        }
        return true
    }

    /**
     * This uses the same press-colour and performClick pattern as onLoginLinkTouch.
     */
    private fun onForgotPasswordTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> binding?.tvForgotPassword?.setTextColor(resources.getColor(R.color.colorWhite, null))
            MotionEvent.ACTION_UP -> {
                v.performClick()
                binding?.tvForgotPassword?.setTextColor(resources.getColor(R.color.colorTextAction, null))
            }
        }
        return true
    }

    private fun onGuestClick() {
        // The dialog closes right after asking for a guest session, without waiting for any
        // result.
        auth.ensureGuestSession()
        dismissSafely()
    }

    fun onAuthSuccess() {
        binding?.progressBar?.visibility = View.GONE
        dismissSafely()
    }

    private fun onBackClick() {
        dismissSafely()
    }

    /**
     * This uses the same press-colour and performClick pattern as onLoginLinkTouch.
     */
    private fun onGuestLinkTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> binding?.tvGuest?.setTextColor(resources.getColor(R.color.colorWhite, null))
            MotionEvent.ACTION_UP -> {
                v.performClick()
                binding?.tvGuest?.setTextColor(resources.getColor(R.color.colorTextAction, null))
            }
        }
        return true
    }

    private fun onLogoutClick() {
        // The logout button calls retryAuth and then closes the dialog.
        auth.retryAuth()
        dismissSafely()
    }

    private fun onCreateAccountClick() {
        requestRegistration()
    }

    private fun onRegisterModeClick() {
        mode = AuthScreen.REGISTER
        updateViews()
    }

    private fun onHuaweiClick() {
        binding?.progressBar?.visibility = View.VISIBLE
        try {
            // Enabling the provider can throw AuthException. That failure is reported to the
            // TortaFen failure handler with code 0 instead of being raised from the click.
            AuthConfigs.enable(SocialProvider.HUAWEI)
        } catch(e: AuthException) {
            Log.e("TortaFen.Auth", "Huawei auth is not configured!")
            TortaFen.getInstance().onUserAuthFailure(TortaFenException("Huawei auth is not configured!", 0))
        }
    }

    private fun onGooglePlayClick() {
        binding?.progressBar?.visibility = View.VISIBLE
        // The progress bar shown here is hidden by the loginCallback set in onViewCreated.
        auth.authGooglePlay()
    }

    private fun onGoogleClick() {
        binding?.progressBar?.visibility = View.VISIBLE
        auth.authGoogle()
    }

    private fun onFacebookClick() {
        binding?.progressBar?.visibility = View.VISIBLE
        auth.authFb()
    }

    private fun onVkClick() {
        binding?.progressBar?.visibility = View.VISIBLE
        auth.authVk()
    }

    /**
     * force=false is a plain login. A merge conflict asks the user and, once confirmed,
     * retries the same credentials with force=true. Success stores the session and closes
     * the dialog.
     */
    fun requestAuth(force: Boolean) {
        binding?.progressBar?.visibility = View.VISIBLE
        // Email and password are read inside the block, at request time. A confirmed retry
        // therefore sends whatever the fields hold at that moment.
        TortafenApi.withApi("https://auth.") { api ->
            val email = binding?.etEmail?.text.toString()
            // If the binding is already gone, Kotlin's toString on a null receiver turns these
            // into the text "null".
            val password = binding?.etPassword?.text.toString()

            // For example, the first call sends force=false and the server answers with the
            // merge-conflict code. The progress bar is hidden and the warning is shown; confirming
            // calls back with force=true, while declining sends nothing and keeps the dialog open.
            api.login(request = RegisterRequest(password, email, force)).launchSafelyWithErrorCallback(
                block = { session -> EmailLoginCompletion(this).complete(session) },
                errorBack = { error ->
                    binding?.progressBar?.visibility = View.GONE
                    if (error.code == ApiError.USER_MERGE_CONFLICT_CODE) {
                        activity?.also {
                            it.showLoginProgressWarning { confirmed ->
                                if (confirmed) requestAuth(true)
                            }
                        }
                    } else {
                        // Every error other than a merge conflict goes to the global failure
                        // handler, and the dialog stays open for another try.
                        TortaFen.getInstance().onUserAuthFailure(error)
                    }
                }
            )
        }
    }

    fun requestRegistration() {
        binding?.progressBar?.visibility = View.VISIBLE
        TortafenApi.withApi("https://auth.") { api ->
            val email = binding?.etEmail?.text.toString()
            val password = binding?.etPassword?.text.toString()

            // The request omits the force argument, so it takes RegisterRequest's default.
            api.register(request = RegisterRequest(password, email)).launchSafelyWithErrorCallback(
                {
                    // Successful registration goes to EmailAuthCompletion, while login uses
                    // EmailLoginCompletion.
                    EmailAuthCompletion(this).complete(it)
                },
                { error ->
                    binding?.progressBar?.visibility = View.GONE
                    // A null error message shows an empty dialog text.
                    showErrorDialog(error.message ?: "")
                }
            )
        }
    }

    fun bindTexts() {
        binding?.toolbar?.title?.text = localize("Account login")
        binding?.etEmail?.hint = localize("Enter e-mail")
        binding?.etPassword?.hint = localize("Enter password")
        binding?.btnLogout?.text = localize("Log out")
        binding?.btnLogin?.text = localize("Log in")
        binding?.btnRegisterMode?.text = localize("Create account")
        binding?.tvGuest?.text = localize("Sign in as a guest")
        // ORing keeps the existing flags. The ?: 0 fallback is never stored, because a safe-call
        // assignment is skipped entirely when the binding is null.
        binding?.tvGuest?.paintFlags = binding?.tvGuest?.paintFlags?.or(Paint.UNDERLINE_TEXT_FLAG) ?: 0
        binding?.tvForgotPassword?.text = localize("Forgot your password?")
        binding?.tvForgotPassword?.paintFlags = binding?.tvForgotPassword?.paintFlags?.or(Paint.UNDERLINE_TEXT_FLAG) ?: 0
        binding?.etConfirmPassword?.hint = localize("Confirm password")
        binding?.tvLogin?.text = localize("Already have an account?")
        binding?.tvLogInWith?.text = localize("Log in with")
        binding?.btnCreateAccount?.text = localize("Create account")
        binding?.tvTerms?.also {
            val text = "${localize("By continuing, you accept")} ${localize("the Privacy Policy and End-User License Agreement")}"

            val string = SpannableString(text)
            // The underline runs from the first occurrence of the policy phrase to the end of the
            // text. If localize returns the keys unchanged, it starts at index 26, just after "By
            // continuing, you accept ".
            string.setSpan(
                UnderlineSpan(),
                text.indexOf(localize("the Privacy Policy and End-User License Agreement")),
                text.length,
                0
            )
            it.text = string
        }
    }
}
