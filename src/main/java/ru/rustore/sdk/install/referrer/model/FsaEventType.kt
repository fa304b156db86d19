/*
 * The kinds of FsaEvent: an install, or one of four product actions, each carrying its product's
 * id.
 */
package ru.rustore.sdk.install.referrer.model

sealed class FsaEventType {
    object Install : FsaEventType()
    class ViewOffer(val productId: String) : FsaEventType()
    class AddToCart(val productId: String) : FsaEventType()
    class Purchase(val productId: String) : FsaEventType()
    class AddToWishlist(val productId: String) : FsaEventType()
}
