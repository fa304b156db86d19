/*
 * Billing client that routes each request either to the bound store service or, when none is
 * bound, to the H5 page through PaymentClientHolder's bridge. Results travel as JSON strings
 * through H5Callback and are turned into BillingResult and Purchase objects by parse, toResult and
 * purchases. A billing flow's result takes a detour: it is broadcast locally,
 * BillingBroadcastReceiver picks it up, closes the payment dialog and calls onFlowResult.
 * billingService is shared with BinderDeathRecipient, which may clear it at any time.
 */
package com.iap.common.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iap.common.util.StorageUtil;
import com.iap.common.util.ThreadPool;
import com.iap.common.web.H5WebView;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The concrete client. Each request goes to the bound store service, or, without one, to the H5
 * page as javascript:window.&lt;method&gt;('&lt;json&gt;'). Answers are JSON:
 * {"code":..,"msg":..,"purchases":[..]}.
 */
public final class XiaomiBillingClient extends PaymentClient {
    /**
     * BillingBroadcastReceiver reads the flow result from this extra.
     */
    public static final String EXTRA_RESULT = "result";

    /**
     * Also read by BinderDeathRecipient to report a disconnect.
     */
    public BillingClientStateListener stateListener;
    /**
     * One builder is reused by every toResult call; each call sets both the code and the message
     * again before building.
     */
    public final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
    /** The H5 payment page of the running flow, shown over the app's activity. */
    public Dialog paymentDialog;

    private final Context startContext;
    private final PurchasesUpdatedListener purchasesListener;

    public XiaomiBillingClient(Context context, PurchasesUpdatedListener listener) {
        this.startContext = context;
        this.purchasesListener = listener;
    }

    @Override
    public boolean isReady() {
        return isConnected();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // The listener is stored before binding, so a later binder death can be reported through
        // it.
        this.stateListener = listener;
        initContext(startContext);
        bindService();
    }

    @Override
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        JSONObject order = new JSONObject();
        try {
            order.put("sku", params.getSku()).put("orderId", params.getObfuscatedAccountId())
                    .put("pkg", UserPropertyEntry.INSTANCE.packageName).put("orderTime", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        H5WebView page = PaymentClientHolder.h5Bridge.webView;
        // The page fallback applies only when no service is bound and the bridge already holds a
        // page.
        if (billingService == null && page != null) {
            // Kept until the page is asked about it again (queryPurchasesH5), in case no answer comes.
            String stored = StorageUtil.getString(context, "unknown_orders");
            try {
                JSONArray orders = new JSONArray(stored == null ? "[]" : stored);
                // Appends this order to a JSON array kept under "unknown_orders"; text that does
                // not parse as an array is logged and the order is not stored.
                StorageUtil.putString(context, "unknown_orders", orders.put(order).toString());
            } catch (JSONException e) {
                Log.d(TAG, "unknown_orders: " + e.getMessage());
            }
            // A view can have only one parent, so the page is detached from any earlier container
            // before the dialog takes it.
            if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
            paymentDialog = new Dialog(activity);
            paymentDialog.setContentView(page);
        }
        // The receiver is registered before the request goes out, so it is listening when the
        // result broadcast is sent.
        registerReceiver();
        request("launchBillingFlow", order, new H5Callback(result -> LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.xiaomi.launch.billing.local.broad.action").putExtra(EXTRA_RESULT, result))));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        H5Callback callback = new H5Callback(result -> {
            JSONObject answer = parse(result);
            listener.onQueryPurchasesResponse(toResult(answer), purchases(answer));
        });
        // Without a service, this goes to the bridge's queryPurchasesH5 instead of through
        // request.
        if (billingService == null) {
            PaymentClientHolder.h5Bridge.queryPurchasesH5(context, skuType, callback);
            return;
        }
        JSONObject args = new JSONObject();
        try {
            args.put("skuType", skuType);
        } catch (JSONException ignored) {
        }
        request("queryPurchases", args, callback);
    }

    @Override
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("purchaseToken", purchaseToken);
        } catch (JSONException ignored) {
        }
        // The listener gets back the token that was passed in, not one read from the answer.
        request("consumePurchase", args, new H5Callback(result ->
                listener.onConsumeResponse(toResult(parse(result)), purchaseToken)));
    }

    /** The answer of a billing flow, from BillingBroadcastReceiver. */
    public void onFlowResult(String result) {
        JSONObject answer = parse(result);
        purchasesListener.onPurchasesUpdated(toResult(answer), purchases(answer));
    }

    private void request(String method, JSONObject args, H5Callback callback) {
        // Copied to a local so a concurrent binderDied clearing the field cannot change which
        // service this request uses.
        com.xiaomi.billingclient.IBillingManager service = billingService;
        if (service == null) {
            // Backslashes are doubled before quotes are escaped, so the escapes added for quotes
            // are not doubled in turn. {"n":"it's"} becomes {"n":"it\'s"} inside '...', which
            // JavaScript reads back as the original JSON.
            String json = args.toString().replace("\\", "\\\\").replace("'", "\\'");
            PaymentClientHolder.h5Bridge.loadUrlH5(callback, "javascript:window." + method + "('" + json + "')");
            return;
        }
        // The service call runs on the thread pool; success and failure are both posted through
        // mainHandler, so callbacks never run on the pool thread.
        ThreadPool.executor.execute(() -> {
            try {
                String answer = service.call(method, args.toString());
                mainHandler.post(() -> callback.onSuccess(answer));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onFailure(BillingResponseCode.SERVICE_DISCONNECTED, method + ": " + e.getMessage()));
            }
        });
    }

    private static JSONObject parse(String result) {
        try {
            // Text that is not a JSON object becomes {"code":ERROR,"msg":"bad answer: ..."}, so
            // callers always get an object.
            return new JSONObject(result);
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            try {
                error.put("code", BillingResponseCode.ERROR).put("msg", "bad answer: " + result);
            } catch (JSONException ignored) {
            }
            return error;
        }
    }

    private BillingResult toResult(JSONObject answer) {
        // A missing "code" gives 0 and a missing "msg" gives an empty string.
        return resultBuilder.setResponseCode(answer.optInt("code")).setDebugMessage(answer.optString("msg")).build();
    }

    private List<Purchase> purchases(JSONObject answer) {
        List<Purchase> list = new ArrayList<>();
        JSONArray items = answer.optJSONArray("purchases");
        // A missing "purchases" array gives an empty list; an item that fails to parse is logged
        // and skipped, and the rest are kept.
        for (int i = 0; items != null && i < items.length(); i++) {
            try {
                list.add(new Purchase(items.getJSONObject(i).toString()));
            } catch (JSONException e) {
                Log.d(TAG, "purchase: " + e.getMessage());
            }
        }
        return list;
    }
}
