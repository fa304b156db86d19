// Stand-in for the devtodev analytics SDK (com.devtodev:android-analytics), not served here:
// the parameters of a custom event, kept in the order they were added.
package com.devtodev.analytics.external.analytics

class DTDCustomEventParameters {
    val values = linkedMapOf<String, Any>()

    fun add(key: String, value: Any) {
        values[key] = value
    }
}
