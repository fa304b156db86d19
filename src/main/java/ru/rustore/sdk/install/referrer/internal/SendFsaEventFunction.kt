/*
 * Sends one queued event to the remote API and, once ResponseCheckLambda accepts the response,
 * removes that event from local storage by id and emits the event again. A null event yields a
 * failing Single straight away. The timestamp is read when invoke builds the Single, not when the
 * Single runs, so a delayed subscription still sends the earlier time.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map

internal class SendFsaEventFunction(
    private val sources: EventDependencies,
) : (QueuedFsaEvent?) -> Single<QueuedFsaEvent> {

    override fun invoke(fsaEvent: QueuedFsaEvent?): Single<QueuedFsaEvent> {
        if (fsaEvent == null) return Single.from(FailingLambda)
        val storage = sources.localDataSource
        val dataSource = sources.remoteDataSource
        val token = fsaEvent.authToken
        val referrerContext = sources.referrerContext
        val eventParams = fsaEvent.details?.let { FsaEventParamsDto(it) }
        val eventData = FsaEventDataDto(
            eventName = fsaEvent.eventName,
            eventParams = eventParams,
            eventTimestamp = System.currentTimeMillis().toString(),
        )
        val fsaEventDto = FsaEventDto(
            fsaEvent.phoneNumberSha256,
            referrerContext.context.packageName,
            eventData,
        )
        return Single.from(FsaApiCallLambda(dataSource, token, fsaEventDto))
            .map(ResponseCheckLambda)
            .flatMap {
                Single.from {
                    val eventId = fsaEvent.eventId
                    // Holding storage.lock keeps the load, filter and save steps together against
                    // other code using the same lock, so a concurrent change is not overwritten by
                    // a stale list.
                    synchronized(storage.lock) {
                        val remainingEvents = storage
                            .loadEvents()
                            .filter { event -> event.eventId != eventId }
                        storage.saveEvents(remainingEvents)
                    }
                }
            }
            .map { fsaEvent }
    }

}
