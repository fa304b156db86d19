package tortafen.common.network

import com.google.gson.annotations.SerializedName

/**
 * The backend's error body: {"error": {"code": 1229, "msg": "..."}}.
 */
data class ErrorResponse(
    @SerializedName("error")
    val error: ApiError? = null
) {
    fun apiError(): ApiError? = error
}
