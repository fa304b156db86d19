/*
 * Success handler for the JWT request: it rebuilds baseUrl with a mobile_code query parameter
 * taken from the response's one-time code and resumes the waiting coroutine with the link.
 */
package tortafen.octomobsdk.ui.actions_menu

import android.net.Uri
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import tortafen.octomobsdk.network.response.auth.JWTResponse

/** Appends the one-time code from the response to [baseUrl] and resumes [continuation] with the link. */
class OneTimeLinkBuilder(
    private val baseUrl: String,
    private val continuation: Continuation<String>
) : suspend (JWTResponse) -> Unit {

    override suspend fun invoke(body: JWTResponse) {
        val uri = Uri.parse(baseUrl).buildUpon()
        val codeFromResponse = body.oneTimeCode
        // A null or blank code leaves baseUrl unchanged, and the coroutine is still resumed with
        // it.
        if (codeFromResponse != null && !codeFromResponse.isBlank()) {
            uri.appendQueryParameter("mobile_code", body.oneTimeCode)
        }
        val url = uri.build().toString()
        continuation.resume(url)
    }
}
