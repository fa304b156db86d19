// Stand-in for the Samsung IAP 6 SDK listeners (the SDK is not served by any registry); see helper/IapHelper.kt.
package com.samsung.android.sdk.iap.lib.listener

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

fun interface OnPaymentListener {
    fun onPayment(error: ErrorVo, purchase: PurchaseVo?)
}

fun interface OnConsumePurchasedItemsListener {
    fun onConsumePurchasedItems(error: ErrorVo, consumed: ArrayList<ConsumeVo>)
}

fun interface OnGetOwnedListListener {
    fun onGetOwnedProducts(error: ErrorVo, owned: ArrayList<OwnedProductVo>)
}
