/*
 * Stores the push token just sent and the request's game user id (0 when absent) in preferences,
 * then sets the shared updated flag to false.
 */
package tortafen.octomobsdk

import kotlin.jvm.internal.Ref
import tortafen.octomobsdk.network.request.pushes.PushTokenUpdateRequest
import tortafen.octomobsdk.shared.PrefSupport

class PushTokenSaver(
    private val pushToken: String,
    private val request: PushTokenUpdateRequest,
    private val updated: Ref.BooleanRef
) {
    fun save() {
        PrefSupport.lastSendedPushToken = pushToken
        PrefSupport.lastSendedPushTokenUserGUID = request.gameUserId ?: 0L
        updated.element = false
    }
}
