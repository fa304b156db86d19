/*
 * Binds the shared PaymentClient to the native billing service. On connect it stores the service
 * interface and sets dispatchMode to 2, links binder death to the client's recipient and reads the
 * plugin version. It then sends SDK info with a NetDataCallback, reports setup success to the
 * state listener, and logs a cashier_process event through client.sendData. On disconnect it
 * clears the service and sets dispatchMode to 0, which makes isConnected false unless ready is
 * set.
 */
package com.iap.common.model;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.iap.common.constants.Constants;
import com.iap.common.util.RandomUtil;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;

public final class BillingServiceConnection implements ServiceConnection{
    public final PaymentClient client;
    public BillingServiceConnection(PaymentClient paymentClient) {
        this.client=paymentClient;
    }
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(client.TAG,"onServiceConnected");
        // use the local interface when available, otherwise a proxy over the binder
        com.xiaomi.billingclient.IBillingManager billingService;
        if (iBinder == null) {
            billingService = null;
        } else {
            IInterface localInterface = iBinder.queryLocalInterface("com.xiaomi.billingclient.IBillingManager");
            billingService = localInterface instanceof com.xiaomi.billingclient.IBillingManager
                    ? (com.xiaomi.billingclient.IBillingManager) localInterface
                    : new com.xiaomi.billingclient.BillingManagerProxy(iBinder);
        }
        client.billingService = billingService;
        // dispatchMode 2 with a non-null billingService is the native-mode condition that
        // isConnected checks.
        client.dispatchMode = 2;

        Log.d(client.TAG, "notifyDispatchMode");
        try {
            // ready is cleared, so isConnected now depends on the binder state. Only
            // onSetupSuccess on the H5 path sets it true again.
            client.ready = false;
            // Registering the death recipient lets the client learn when the service process dies.
            // A failure here or in getPluginVersion is only logged, and pluginVersion keeps its
            // previous value.
            iBinder.linkToDeath(client.deathRecipient, 0);
            client.pluginVersion = client.billingService.getPluginVersion();
            Log.d(client.TAG, "pluginVersion = " + client.pluginVersion);
        } catch (Exception e) {
            Log.d(client.TAG, "notifyDispatchMode fail = " + e.getMessage());
        }

        JSONObject sdkInfo = new JSONObject();
        try {
            sdkInfo.put("sdkMode", 1);
            sdkInfo.put("devAppId", UserPropertyEntry.INSTANCE.devAppId);
        } catch (JSONException ignored) {
        }
        String sdkInfoJson = sdkInfo.toString();
        String target = Constants.NET_DATA_TARGET;
        NetDataCallback netDataCallback = new NetDataCallback(client);
        // A failed send is logged and setup still goes on to report success below.
        try {
            client.billingService.sendNetData(sdkInfoJson, target, netDataCallback);
        } catch (Exception e) {
            Log.d(client.TAG, "sendNetData fail = " + e.getMessage());
        }

        // The cast requires the client's runtime type to be XiaomiBillingClient, or it throws
        // ClassCastException.
        XiaomiBillingClient billingClient = (XiaomiBillingClient) client;
        if (null != billingClient.stateListener) {
            billingClient.stateListener.onBillingSetupFinished(billingClient.resultBuilder.setResponseCode(BillingResponseCode.OK).setDebugMessage("service bind success").build());
        }

        client.sendData("cashier_process", RandomUtil.buildEventData(30));
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(client.TAG,"onServiceDisconnected");
        client.billingService = null;
        client.dispatchMode = 0;

    }
}
