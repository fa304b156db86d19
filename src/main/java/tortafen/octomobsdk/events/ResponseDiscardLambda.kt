package tortafen.octomobsdk.events

import retrofit2.Response

/**
 * Callback for responses whose content is not needed.
 */
class ResponseDiscardLambda {

    // The response is ignored
    suspend fun invoke(response: Response<*>) {
    }

}
