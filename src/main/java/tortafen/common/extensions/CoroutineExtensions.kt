/*
 * Awaits Deferred results on the IO dispatcher and hands them to a block on the main dispatcher,
 * turning failures into ApiException values. On the error path, the exception message is first
 * read as ErrorResponse JSON, with a fallback to the original ApiException or a wrapped message.
 * An analytics event is recorded, and the error is then routed by code: 401 starts a token
 * refresh (a refused refresh reaches the callback), 1229 logs the user out (Auth.logOut), and any
 * other code reaches the caller's callback.
 */
package tortafen.common.extensions

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tortafen.common.network.ErrorResponse
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.exceptions.ApiException
import tortafen.octomobsdk.features.auth.GuestLogin
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.shared.PrefSession

/**
 * Any exception, including one thrown by block, is only printed and never reaches the caller.
 */
fun <T : Any> Deferred<T>.launchSafely(block: suspend (T) -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        try {
            val result = withContext(Dispatchers.IO) { await() }
            block(result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun <T : Any> Deferred<T>.launchSafelyWithErrorCallback(block: suspend (T) -> Unit, errorBack: (ApiException) -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        try {
            val result = withContext(Dispatchers.IO) { await() }
            block(result)
        } catch (e: Throwable) {
            e.printStackTrace()
            val isApiException = e is ApiException
            val endpoint = (e as? ApiException)?.endpoint
            try {
                // Non-JSON text makes Gson throw. A null message yields null, and error.apiError()
                // then throws. Both cases fall into the catch below.
                val error = Gson().fromJson(e.message, ErrorResponse::class.java)
                Log.e("ApiError", error?.toString() ?: "")
                val parsedEx = ApiException(
                    error.apiError()?.localizedMessage ?: "Failed to parse error",
                    error.apiError()?.code,
                    endpoint
                )
                trackApiError(parsedEx)
                handleError(parsedEx, errorBack)
            } catch (parseException: Exception) {
                parseException.printStackTrace()
                if (isApiException) {
                    val ex = e as ApiException
                    trackApiError(ex)
                    handleError(ex, errorBack)
                } else {
                    // Failures that are not API errors skip the code routing and go straight to
                    // errorBack.
                    val ex = ApiException(e.localizedMessage)
                    trackApiError(ex)
                    errorBack(ex)
                }
            }
        }
    }
}

// The same call as launchSafelyWithErrorCallback, in the forms and names its callers use.
fun <T : Any> Deferred<T>.launchRequest(success: suspend (T) -> Unit) = launchSafelyWithErrorCallback(success) {}
fun <T : Any> Deferred<T>.toCall(onSuccess: suspend (T) -> Unit, onError: (ApiException) -> Unit) = launchSafelyWithErrorCallback(onSuccess, onError)

private fun handleError(apiException: ApiException, errorBack: (ApiException) -> Unit) {
    Log.w("ApiError", "${apiException.code}")
    when (apiException.code) {
        // Unauthorized: refresh the session token, unless the refresh itself was refused; that
        // reaches the callback below, or each refused refresh would start the next
        401 if apiException.endpoint?.contains("/token/refresh/") != true -> {
            TortafenApi.withApi("https://auth.", ::refreshAuthToken)
        }
        1229 -> {
            TortaFen.instance._auth.logOut()
        }
        else -> {
            // Rebuilt without the endpoint, so the callback sees only the message and the code.
            errorBack(ApiException(apiException.localizedMessage, apiException.code))
        }
    }
}

private fun ignoreError(apiException: ApiException) {}

fun trackApiError(apiException: ApiException) {
    val endpoint = apiException.endpoint ?: "unknown"
    val httpCode = apiException.code ?: -1
    val message = apiException.localizedMessage ?: ""

    sendAnalyticEvent(
        "osdk_sdk_api_error",
        mapOf(
            "endpoint" to endpoint,
            "http_code" to httpCode,
            "error" to message
        )
    )
}

private fun refreshAuthToken(tortaFenApi: TortafenApi) {
    // A missing refresh token is sent as an empty string, and a failed refresh is discarded
    // through ignoreError.
    tortaFenApi.refreshToken(refreshToken = PrefSession.refreshToken ?: "").launchSafelyWithErrorCallback({
        it.save()
        GuestLogin.loginAsGuest()
    }, ::ignoreError)
}
