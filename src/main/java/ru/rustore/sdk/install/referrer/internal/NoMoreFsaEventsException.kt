package ru.rustore.sdk.install.referrer.internal

/**
 * Ends the FSA send loop: the queue is empty.
 */
internal class NoMoreFsaEventsException : Exception("No more FSA events")
