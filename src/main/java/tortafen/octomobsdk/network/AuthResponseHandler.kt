package tortafen.octomobsdk.network

internal object AuthResponseHandler {
    fun buildApi(
        url: String,
        api: (TortafenApi) -> Unit,
        result: Boolean,
    ) {
        // No release here: the refresh path has already returned the semaphore permit before the
        // guest login, or on a failed refresh.
        ApiClient.retrofit = ApiClient.buildRetrofit(url)
        api(ApiClient.retrofit.create(TortafenApi::class.java))
    }
}
