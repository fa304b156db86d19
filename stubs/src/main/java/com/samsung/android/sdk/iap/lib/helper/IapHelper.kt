// Stand-in for the Samsung IAP 6 SDK (Galaxy Store in-app purchases; the vendor ships it as an AAR, no registry serves it).
// Plays the store for this device: a payment ends as when the user does not pay, unless a test sets `paid`.
package com.samsung.android.sdk.iap.lib.helper

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import java.util.UUID

object HelperDefine {
    const val IAP_ERROR_NONE = 0
    const val IAP_PAYMENT_IS_CANCELED = 1
    const val IAP_ERROR_COMMON = -1002
    const val PRODUCT_TYPE_ITEM = "item"
}

class IapHelper private constructor() {
    private val main = Handler(Looper.getMainLooper())

    fun startPayment(itemId: String, passThroughParam: String?, listener: OnPaymentListener): Boolean {
        main.post {
            if (!paid) {
                listener.onPayment(ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment canceled: no payment was made"), null)
                return@post
            }
            val purchase = PurchaseVo(itemId, UUID.randomUUID().toString(), passThroughParam)
            owned += OwnedProductVo(itemId, purchase.purchaseId, passThroughParam, true)
            listener.onPayment(ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), purchase)
        }
        return true
    }

    fun consumePurchasedItems(purchaseIds: String, listener: OnConsumePurchasedItemsListener): Boolean {
        main.post {
            val ids = purchaseIds.split(",").map { it.trim() }
            val found = owned.filter { it.purchaseId in ids && it.isConsumable }
            owned -= found.toSet()
            val error = if (found.size == ids.size) ErrorVo(HelperDefine.IAP_ERROR_NONE, "")
            else ErrorVo(HelperDefine.IAP_ERROR_COMMON, "Item not owned")
            listener.onConsumePurchasedItems(error, ArrayList(found.map { ConsumeVo(it.purchaseId) }))
        }
        return true
    }

    fun getOwnedList(productType: String, listener: OnGetOwnedListListener): Boolean {
        main.post {
            listener.onGetOwnedProducts(ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), ArrayList(owned))
        }
        return true
    }

    companion object {
        private val helper = IapHelper()
        private val owned = mutableListOf<OwnedProductVo>()

        /** Only tests set this: true makes payments succeed as paid. */
        @JvmField
        var paid = false

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): IapHelper = helper
    }
}
