package app.net

// The exception text followed by its frames from com.appsflyer classes only
val Throwable.reportMessage
    get() =
        "$this\n" +
            stackTrace.filter { it.className.startsWith("com.appsflyer") }
                .joinToString(separator = "\n") { "at $it" }

/**
 * The action hashes the message and the filtered frames, so repeats of one failure share one
 * value.
 */
fun Throwable.buildReport(msg: String): ExceptionReport =
    ExceptionReport(
        category = "${this::class.java.name}: $msg",
        action = reportMessage.sha256Hex(),
        label = stackTraceToString(),
        1,
    )
