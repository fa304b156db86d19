/*
 * Groups fixed SDK identification strings with a URL supplier that produces its string only when
 * invoked.
 */
package com.appsflyer.exception_manager

/**
 * Because url is a function, the generated equals and hashCode compare the lambda object, not the
 * string it returns.
 */
internal data class SdkData (val devKey: String,
                            val url: () -> String,
                            val sdkVersion: String,
                            val appsFlyerUID: String,
                            val appPackageName: String,
                            val availablePlatformExtension: String)
