// Stand-in for the Samsung IAP 6 SDK value objects (the SDK is not served by any registry); see helper/IapHelper.kt.
package com.samsung.android.sdk.iap.lib.vo

data class ErrorVo(val errorCode: Int, val errorString: String)

data class PurchaseVo(val itemId: String, val purchaseId: String, val passThroughParam: String?)

data class OwnedProductVo(val itemId: String, val purchaseId: String, val passThroughParam: String?, val isConsumable: Boolean)

data class ConsumeVo(val purchaseId: String)
