// Stand-in for ihsanbal's LoggingInterceptor (com.github.ihsanbal:LoggingInterceptor, served only
// by JitPack, not here): the Builder calls ApiClient makes; logging is handed on to okhttp's
// HttpLoggingInterceptor, written to the Android log under the request/response tags.
package com.ihsanbal.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

enum class Level(internal val okhttpLevel: HttpLoggingInterceptor.Level) {
    BASIC(HttpLoggingInterceptor.Level.BASIC)
}

class LoggingInterceptor private constructor(delegate: Interceptor) : Interceptor by delegate {

    class Builder {
        private var loggable = false
        private var level = Level.BASIC
        private var priority = Log.INFO
        private var requestTag = "Request"
        private var responseTag = "Response"

        fun loggable(loggable: Boolean) = apply { this.loggable = loggable }
        fun setLevel(level: Level) = apply { this.level = level }
        fun log(priority: Int) = apply { this.priority = priority }
        fun request(tag: String) = apply { requestTag = tag }
        fun response(tag: String) = apply { responseTag = tag }
        /** Only splits long lines for Android Studio's logcat in the real library: nothing to do here. */
        fun enableAndroidStudio_v3_LogsHack(enable: Boolean) = this

        fun build() = LoggingInterceptor(
            HttpLoggingInterceptor { Log.println(priority, if (it.startsWith("<--")) responseTag else requestTag, it) }
                .setLevel(if (loggable) level.okhttpLevel else HttpLoggingInterceptor.Level.NONE)
        )
    }
}
