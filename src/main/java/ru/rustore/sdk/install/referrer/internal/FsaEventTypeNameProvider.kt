/*
 * Supplies the name for an event's type, with one fixed string per FsaEventType subtype.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.install.referrer.model.FsaEvent
import ru.rustore.sdk.install.referrer.model.FsaEventType

internal class FsaEventTypeNameProvider(
    private val owner: InstallReferrerComponents,
    private val event: FsaEvent,
) : () -> String {

    override fun invoke(): String {
        // This when has no else branch, so any new FsaEventType subtype needs a name here before
        // the code compiles.
        return when (event.eventType) {
            is FsaEventType.Install -> "install"
            is FsaEventType.ViewOffer -> "viewOffer"
            is FsaEventType.AddToCart -> "addToCart"
            is FsaEventType.Purchase -> "purchase"
            is FsaEventType.AddToWishlist -> "addToWishlist"
        }
    }
}
