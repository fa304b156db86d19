package ru.rustore.sdk.install.referrer.internal

/**
 * Holds only the VkrEventSender instance and no other state.
 */
internal class VkrApiHolder(
    val vkrApi: VkrEventSender,
)
