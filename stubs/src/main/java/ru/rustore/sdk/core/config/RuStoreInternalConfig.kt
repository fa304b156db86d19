// Stand-in for the RuStore core SDK's internal config (ru.rustore.sdk.core.config), not served here:
// tells the SDK type ("kotlin" unless a wrapper passes "type" in the params).
package ru.rustore.sdk.core.config

class RuStoreInternalConfig private constructor(val sdkType: SdkType) {

    class SdkType(val value: String)

    companion object {
        fun create(params: Map<String, Any>): RuStoreInternalConfig =
            RuStoreInternalConfig(SdkType(params["type"] as? String ?: "kotlin"))
    }
}
