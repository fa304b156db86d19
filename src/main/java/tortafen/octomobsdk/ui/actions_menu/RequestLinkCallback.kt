package tortafen.octomobsdk.ui.actions_menu

import kotlin.coroutines.Continuation
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.octomobsdk.network.TortafenApi

/** Requests a JWT and builds the link from it, falling back to the plain link on error. */
class RequestLinkCallback(
    private val link: String,
    private val continuation: Continuation<String>
) : (TortafenApi) -> Unit {

    override fun invoke(api: TortafenApi) {
        // Both handlers resume the same continuation, so only one of them may run per request.
        val jwt = api.getJWT()
        jwt.launchSafelyWithErrorCallback(
            OneTimeLinkBuilder(link, continuation),
            ResumeOnErrorHandler(link, continuation)
        )
    }
}
