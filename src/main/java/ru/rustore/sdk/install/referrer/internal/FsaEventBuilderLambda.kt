/*
 * Turns a normalized phone number and an FsaEvent into a QueuedFsaEvent. It returns a Single that
 * appends that event to the persisted queue.
 */
package ru.rustore.sdk.install.referrer.internal

import java.util.UUID
import ru.rustore.sdk.install.referrer.model.FsaEvent
import ru.rustore.sdk.install.referrer.model.FsaEventType
import ru.rustore.sdk.install.referrer.model.PhoneNumber
import ru.rustore.sdk.reactive.single.Single

internal class FsaEventBuilderLambda(
    private val dependencies: InstallReferrerComponents,
    private val event: FsaEvent
) : (PhoneNumber) -> Single<Unit> {
    override fun invoke(it: PhoneNumber): Single<Unit> {
        // The queued event keeps only the SHA-256 hex of the number.
        val phoneSha256 = dependencies.sha256Holder.sha256Provider.sha256Hex(it.number)
        // The type picks the event name. Every type except Install carries its productId as
        // details, and Install gives null, so no productId is stored for it.
        val (eventName, eventDetails) = when (val type = event.eventType) {
            is FsaEventType.Install -> {
                "install" to null
            }

            is FsaEventType.AddToCart -> {
                "addToCart" to type.productId
            }

            is FsaEventType.AddToWishlist -> {
                "addToWishlist" to type.productId
            }

            is FsaEventType.Purchase -> {
                "purchase" to type.productId
            }

            is FsaEventType.ViewOffer -> {
                "viewOffer" to type.productId
            }
        }
        val eventModel = QueuedFsaEvent(
            eventId = UUID.randomUUID().toString(),
            phoneNumberSha256 = phoneSha256,
            authToken = event.authToken,
            eventName = eventName,
            details = eventDetails
        )
        return Single.from(AppendFsaEventLambda(dependencies.fsaRepository, eventModel))
    }
}
