package tortafen.octomobsdk.ui.actions_menu

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import tortafen.octomobsdk.exceptions.ApiException

/** On a failed request, resumes [continuation] with the unchanged [fallbackUrl]. */
class ResumeOnErrorHandler(
    private val fallbackUrl: String,
    private val continuation: Continuation<String>
) : (ApiException) -> Unit {

    override fun invoke(error: ApiException) {
        // The error is only printed, so the caller still gets a usable link.
        error.printStackTrace()
        continuation.resume(fallbackUrl)
    }
}
