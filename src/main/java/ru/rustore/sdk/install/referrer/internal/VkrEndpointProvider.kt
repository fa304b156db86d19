package ru.rustore.sdk.install.referrer.internal

/**
 * Handed to VkrEventSender, which keeps the endpoint URL itself.
 */
internal class VkrEndpointProvider
