/*
 * A no-argument action that sends one fixed event through VkrEventSender and lets its exceptions
 * propagate.
 */
package ru.rustore.sdk.install.referrer.internal

internal class SendVkrEventAction(
    private val sender: VkrEventSender,
    private val event: VkrProxyEventDto
) : () -> Unit {
    override fun invoke() = sender.sendEvent(event)
}
