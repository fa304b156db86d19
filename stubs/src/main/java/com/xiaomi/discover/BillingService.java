// Stand-in for the store app's billing service (GetApps / com.xiaomi.discover), which is another
// app on a device and is not served here. It speaks the binder calls of com.xiaomi.billingclient.IBillingManager.
// The store answers unpaid (code 1); only a test may set `paid`, and then a flow is paid and its
// purchase stays owned until consumed.
package com.xiaomi.discover;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.billingclient.IBillingManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingService extends Service {
    private static final String TAG = "BillingService";

    /** Test hook: when true, a billing flow is paid. */
    public static volatile boolean paid;

    private final List<JSONObject> owned = new ArrayList<>();

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < IBillingManager.TRANSACTION_PLUGIN_VERSION || code > IBillingManager.TRANSACTION_CALL) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(IBillingManager.DESCRIPTOR);
            if (code == IBillingManager.TRANSACTION_PLUGIN_VERSION) {
                reply.writeNoException();
                reply.writeInt(1);
            } else if (code == IBillingManager.TRANSACTION_NET_DATA) {
                String json = data.readString();
                String target = data.readString();
                IBinder callback = data.readStrongBinder();
                Log.d(TAG, "netData to " + target + ": " + json);
                reply.writeNoException();
                Parcel answer = Parcel.obtain();
                answer.writeString("{\"code\":0,\"target\":\"" + target + "\"}");
                callback.transact(IBinder.FIRST_CALL_TRANSACTION, answer, null, IBinder.FLAG_ONEWAY);
                answer.recycle();
            } else if (code == IBillingManager.TRANSACTION_SEND_DATA) {
                Log.d(TAG, "event " + data.readString() + ": " + data.readString());
                reply.writeNoException();
            } else {
                String answer = call(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(answer);
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private synchronized String call(String method, String args) {
        try {
            JSONObject in = new JSONObject(args);
            JSONObject out = new JSONObject().put("code", 0);
            if ("launchBillingFlow".equals(method)) {
                if (!paid) return out.put("code", 1).put("msg", "payment not completed").toString();
                JSONObject purchase = new JSONObject()
                        .put("orderId", "XM" + System.currentTimeMillis())
                        .put("productId", in.optString("sku"))
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("obfuscatedAccountId", in.optString("orderId"));
                owned.add(purchase);
                return out.put("purchases", new JSONArray().put(purchase)).toString();
            } else if ("queryPurchases".equals(method)) {
                return out.put("purchases", new JSONArray(owned)).toString();
            } else if ("consumePurchase".equals(method)) {
                for (JSONObject purchase : owned) {
                    if (purchase.optString("purchaseToken").equals(in.optString("purchaseToken"))) {
                        owned.remove(purchase);
                        return out.toString();
                    }
                }
                return out.put("code", 8).put("msg", "item not owned").toString();
            }
            return out.put("code", 5).put("msg", "unknown method " + method).toString();
        } catch (JSONException e) {
            return "{\"code\":5,\"msg\":\"bad request\"}";
        }
    }
}
