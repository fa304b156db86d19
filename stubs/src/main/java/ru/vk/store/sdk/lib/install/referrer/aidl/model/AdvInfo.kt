// Stand-in for the RuStore store app's advertising-info model (ru.vk.store.sdk.lib...aidl.model),
// not served here: the device's advertising id as the store reports it.
package ru.vk.store.sdk.lib.install.referrer.aidl.model

data class AdvInfo(val gaid: String)
