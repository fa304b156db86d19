package tortafen.authsocial.intenal.utils

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import io.reactivex.Single

/**
 * Runs the request when subscribed and emits its result, a value or a FuelError.
 */
fun <T : Any> Request.rxResult(deserializer: Deserializable<T>): Single<Result<T, FuelError>> =
    Single.fromCallable { response(deserializer).third }
