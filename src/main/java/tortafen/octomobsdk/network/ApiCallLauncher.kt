/*
 * Finishes queued API calls by rebuilding the shared Retrofit for the URL, running the caller's
 * block, then returning ApiClient's semaphore permit.
 */
package tortafen.octomobsdk.network

import tortafen.octomobsdk.exceptions.ApiException

internal object ApiCallLauncher {
    fun buildApi(url: String, api: (TortafenApi) -> Unit, result: Boolean) {
        ApiClient.retrofit = ApiClient.buildRetrofit(url)
        api(ApiClient.retrofit.create(TortafenApi::class.java))
        ApiClient.semaphore.release()
    }

    fun releaseOnError(e: ApiException) {
        ApiClient.semaphore.release()
    }
}
