// Stand-in for the RuStore core SDK's exceptions (ru.rustore.sdk.core.exception), not served here.
package ru.rustore.sdk.core.exception

open class RuStoreException(message: String) : RuntimeException(message)

class RuStoreNotInstalledException : RuStoreException("RuStore is not installed")

class RuStoreOutdatedException : RuStoreException("RuStore is outdated: the required service is missing")
