package tortafen.octomobsdk.events

import retrofit2.Response

/**
 * Callback that takes a response and does nothing with it.
 */
class ResponseNoopLambda {

    // The response is ignored
    suspend fun invoke(response: Response<*>) {
    }

}
