package ru.rustore.sdk.install.referrer.internal

/**
 * Handed to VkrEventSender2, which keeps the endpoint URL itself.
 */
internal class VkrEndpointProvider
