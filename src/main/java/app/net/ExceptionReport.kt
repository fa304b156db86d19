package app.net

/**
 * One exception report as an analytics event: category (class and message), action (hash of
 * the message and frames), label (the whole stack trace) and the number of occurrences.
 */
data class ExceptionReport(
    val category: String,
    val action: String,
    val label: String,
    val count: Int,
)
