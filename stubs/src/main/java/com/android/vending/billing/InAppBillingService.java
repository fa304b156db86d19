// Stand-in for Google Play's billing service (package com.android.vending, action
// com.android.vending.billing.InAppBillingService.BIND), which is another app on a device and is
// not served here. It speaks the binder calls (IInAppBillingService) that the served Billing
// library 8.3.0 makes on the app's path: billing supported, product details, buy intent, purchases
// owned, consume. The products and prices are the catalogue a run gives. The buy intent opens the
// store's purchase screen (PurchaseActivity), which ends unpaid unless a test sets `paid`; a paid
// purchase stays owned (in the store's own preferences) until consumed. Purchase data go unsigned
// (empty signature): the stand-in holds no store key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    static final int IS_BILLING_SUPPORTED = 1;
    static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
    static final int GET_PURCHASES_EXTRA_PARAMS = 11;
    static final int CONSUME_PURCHASE_EXTRA_PARAMS = 12;
    static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP = "inapp";

    /** A product on sale: its price in micros (1490000 is 1.49) and its currency code. */
    public static final class Product {
        final long priceMicros;
        final String currency;

        public Product(long priceMicros, String currency) {
            this.priceMicros = priceMicros;
            this.currency = currency;
        }
    }

    /** What the store sells, set by the run: product id to price. */
    public static volatile Map<String, Product> catalogue = Collections.emptyMap();

    /** Test hook: when true, the purchase screen ends paid. */
    public static volatile boolean paid;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only these five transaction codes are served; any other goes to the plain Binder,
            // which returns false, while Play's service also answers the interface's other calls.
            if (code != IS_BILLING_SUPPORTED && code != GET_BUY_INTENT_EXTRA_PARAMS && code != GET_PURCHASES_EXTRA_PARAMS
                    && code != CONSUME_PURCHASE_EXTRA_PARAMS && code != GET_SKU_DETAILS_EXTRA_PARAMS) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            reply.writeNoException();
            if (code == IS_BILLING_SUPPORTED) {
                String type = data.readString();
                reply.writeInt(apiVersion >= 3 && (INAPP.equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE);
                return true;
            }
            Bundle answer;
            if (code == GET_SKU_DETAILS_EXTRA_PARAMS) {
                String type = data.readString();
                answer = productDetails(type, readBundle(data).getStringArrayList("ITEM_ID_LIST"));
            } else if (code == GET_BUY_INTENT_EXTRA_PARAMS) {
                String sku = data.readString();
                String type = data.readString();
                data.readString(); // developer payload
                answer = buyIntent(packageName, sku, type, readBundle(data).getString("accountId"));
            } else if (code == GET_PURCHASES_EXTRA_PARAMS) {
                // Only the purchase type is read: the continuation token and extra bundle after it
                // go unread, and no INAPP_CONTINUATION_TOKEN is put in the answer, so every owned
                // purchase comes in one page, where Play splits long lists.
                answer = purchases(data.readString());
            } else {
                answer = consume(data.readString());
            }
            reply.writeInt(1);
            answer.writeToParcel(reply, 0);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, code);
        return answer;
    }

    private Bundle productDetails(String type, ArrayList<String> skus) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus == null ? new ArrayList<String>() : skus) {
                Product product = catalogue.get(sku);
                // Products of any type but inapp are left out, so subscriptions get no details
                // here, and purchases and buyIntent likewise refuse them, unlike Play, which sells
                // and lists subs products too.
                if (product == null || !INAPP.equals(type)) continue;
                JSONObject offer = new JSONObject()
                        .put("priceAmountMicros", product.priceMicros)
                        .put("priceCurrencyCode", product.currency)
                        .put("formattedPrice", String.format(Locale.US, "%.2f %s", product.priceMicros / 1e6, product.currency));
                details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku).put("name", sku)
                        .put("description", "").put("oneTimePurchaseOfferDetails", offer).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    private Bundle buyIntent(String packageName, String sku, String type, String accountId) {
        if (!catalogue.containsKey(sku) || !INAPP.equals(type)) return response(ITEM_UNAVAILABLE);
        Intent screen = new Intent().setClassName("com.android.vending", PurchaseActivity.class.getName())
                .putExtra("packageName", packageName).putExtra("productId", sku).putExtra("accountId", accountId);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(this, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    private Bundle purchases(String type) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (INAPP.equals(type)) {
            for (Object purchase : owned(this).getAll().values()) {
                try {
                    skus.add(new JSONObject((String) purchase).getString("productId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                purchases.add((String) purchase);
                signatures.add("");
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private Bundle consume(String purchaseToken) {
        SharedPreferences owned = owned(this);
        if (!owned.contains(purchaseToken)) return response(ITEM_NOT_OWNED);
        owned.edit().remove(purchaseToken).commit();
        return response(OK);
    }

    /** The store's purchases owned and not consumed: purchase token to purchase data (JSON). */
    static SharedPreferences owned(Context context) {
        return context.getSharedPreferences("com.android.vending.billing.owned", Context.MODE_PRIVATE);
    }

    /** Records a paid purchase of what [screen] (the buy intent) offered; answers its purchase data. */
    static String own(Context context, Intent screen) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject purchase = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 8))
                    .put("packageName", screen.getStringExtra("packageName"))
                    .put("productId", screen.getStringExtra("productId"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (screen.getStringExtra("accountId") != null) purchase.put("obfuscatedAccountId", screen.getStringExtra("accountId"));
            owned(context).edit().putString(token, purchase.toString()).commit();
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
