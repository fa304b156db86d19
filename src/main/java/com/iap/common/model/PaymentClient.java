/*
 * Abstract base that holds the state shared by a billing client and its helpers: the app context,
 * the bound service, connection flags and the H5 fallback task. bindService builds an intent with
 * buildBindIntent and binds through BillingServiceConnection. A failed or throwing bind calls
 * fallbackToH5, which runs h5Fallback on the executor. h5Fallback posts initH5Bridge to the main
 * thread, waits on task for the H5 load, then posts onSetupSuccess. Several methods cast this to
 * XiaomiBillingClient, so concrete clients must be that type.
 */
package com.iap.common.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import com.iap.common.constants.Constants;
import com.iap.common.util.ArrayUtil;
import com.iap.common.util.DeviceInfo;
import com.iap.common.util.StorageUtil;
import com.iap.common.util.ThreadPool;

public abstract class PaymentClient extends com.xiaomi.billingclient.api.BillingClient {

    public Context context;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public com.xiaomi.billingclient.IBillingManager billingService;

    /**
     * H5LoadCallbackImpl runs this once the page loads or fails. A FutureTask runs only once, so a
     * later h5Fallback call returns from get at once.
     */
    public final FutureTask task=new FutureTask(()->{
        return null;
    });

    public List pendingList;

    public long startTime = 0;

    public String versionName;

    public int versionCode;

    public int pluginVersion;

    /**
     * 0 when unbound and 2 after onServiceConnected. It is volatile because isConnected may read
     * it from threads other than the binder callbacks.
     */
    public volatile int dispatchMode = 0;

    public BillingBroadcastReceiver receiver;

    public boolean floatViewEnabled;

    /**
     * Held weakly so the client does not keep the first activity alive.
     */
    public WeakReference activityRef;

    public final BillingServiceConnection connection = new BillingServiceConnection(this);

    public final BinderDeathRecipient deathRecipient = new BinderDeathRecipient(this);
    public   final String TAG = getClass().getSimpleName();
    public boolean ready;


    /**
     * Only the application context is stored, but the original argument is still checked below to
     * start the float view.
     */
    public  void initContext(Context context) {
        this.context = context.getApplicationContext();
        PackageManager packageManager = this.context.getPackageManager();

        UserPropertyEntry.INSTANCE.packageName=this.context.getPackageName();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
            if (null != packageInfo) {
                this.versionCode = packageInfo.versionCode;
                this.versionName = packageInfo.versionName;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getDeveloperAppVersion exception :" + e.getMessage());
        }


        Log.d(TAG,"setContext");
        if (context instanceof Activity) {
            Log.d(TAG,context.getClass().getSimpleName());
            enableFloatView((Activity)context);
        }

    }


    public void enableFloatView(Activity activity) {
        Log.d(TAG, "enableFloatView");

        // Only the first activity turns this on. Later calls, even with a different activity, are
        // ignored.
        if (!floatViewEnabled) {
            this.floatViewEnabled = true;
            this.activityRef = new WeakReference(activity);
            Activity referencedActivity = (Activity) this.activityRef.get();
            if (referencedActivity != null) {
                FloatViewLifecycle floatViewHelper = new FloatViewLifecycle(this, referencedActivity);
                // The callbacks are registered on the Application, so they see every activity of
                // the app.
                referencedActivity.getApplication().registerActivityLifecycleCallbacks(floatViewHelper);
            }
        }

    }

    public  void onSetupSuccess() {
        // Setting ready makes isConnected true whatever the binder state is.
        this.ready = true;
        XiaomiBillingClient client = (XiaomiBillingClient) this;
        if (null != client.stateListener) {
            client.stateListener.onBillingSetupFinished(client.resultBuilder.setResponseCode(BillingResponseCode.OK).setDebugMessage("service bind success").build());
        }

    }


    public void postInit() {
        mainHandler.post(this::initH5Bridge);
    }

    public boolean isConnected() {
        // && binds tighter than ||, so this is ready || (billingService != null && dispatchMode ==
        // 2).
        return this.ready || this.billingService != null && this.dispatchMode == 2;
    }

    public void initH5Bridge() {
        H5PaymentBridge bridge = PaymentClientHolder.h5Bridge;
        Context context = this.context;
        H5LoadCallbackImpl loadListener = new H5LoadCallbackImpl(this);
        Log.d(bridge.TAG, "initH5WebView.listener");
        bridge.initH5WebView(context);
        // The listener needs the webView that initH5WebView has just created, so the order
        // matters.
        bridge.webView.setWebViewLoadListener(loadListener);
    }


     /**
      * get blocks, so this runs on the executor through fallbackToH5. Whether the wait finishes,
      * times out or is interrupted, setup success is still posted to the main thread.
      */
     public void h5Fallback() {
        UserPropertyEntry.INSTANCE.payMode = "h5";
        postInit();
        // wait until the H5 page reports its load result, at most four seconds
        try {
            this.task.get(4L, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.d(this.TAG, "h5 mode task : " + e.getMessage());
        }
        Log.d(this.TAG, "h5 mode task finish ");
        this.mainHandler.post(this::onSetupSuccess);
    }


     public void registerReceiver() {
        XiaomiBillingClient client = (XiaomiBillingClient) this;
        Log.d(client.TAG, "showPaymentDialog = ");
        if (client.paymentDialog != null) {
            client.mainHandler.post(new ShowDialogTask(client));
        }

        // The receiver is created once and reused on later registrations.
        if (this.receiver == null) {
            this.receiver = new BillingBroadcastReceiver(this);
        }

        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, new IntentFilter("com.xiaomi.launch.billing.local.broad.action"));
    }



     public void bindService() {
        try {
            DeviceInfo.init(this.context);
            Intent intent = this.buildBindIntent();
            // Both a false result and an exception switch to
            // H5 mode on the executor.
            if (this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
                Log.d(this.TAG, "bind service success");
                // payMode is set to native as soon as bind returns true, before onServiceConnected
                // runs.
                UserPropertyEntry.INSTANCE.payMode = "native";
            } else {
                Log.d(this.TAG, "bind service fail");
                this.fallbackToH5();
            }
        } catch (Exception e) {
            Log.d(this.TAG, "bind service exception = " + e.getMessage());
                this.fallbackToH5();
        }

    }

     public void fallbackToH5() {
        // Runs on the executor so the blocking wait in h5Fallback stays off the calling thread.
        ThreadPool.executor.execute(this::h5Fallback);
    }


    /**
     * get bind intent
     * query if the app is enable.
     */
    public Intent buildBindIntent() {
        Intent intent = new Intent();
        intent.setAction("com.xiaomi.global.payment.BIND_SERVICE");
        String pkg = Constants.GET_APPS_PACKAGE;
        boolean pkgEnabled = false;
        // With a null context or an empty package name, pkgEnabled stays false and the discover
        // package is used.
        if (this.context != null && !ArrayUtil.isEmpty(new String[]{pkg})) {
            try {
                int enableState = this.context.getPackageManager().getApplicationEnabledSetting(pkg);
                Log.d("a", "enableState = " + enableState);
                // Enabled and default states count as usable. A disabled state, or an unknown
                // package that throws IllegalArgumentException, leads to com.xiaomi.discover.
                pkgEnabled = enableState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        || enableState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            } catch (IllegalArgumentException e) {
                Log.d("a", "enableState.exception = " + e.getMessage());
            }
        } else {
            Log.d("a", "checkApplicationEnabled params is empty");
        }
        if (!pkgEnabled) {
            Log.d(this.TAG, "bind discover");
            intent.setPackage("com.xiaomi.discover");
            // servicePackage records which package the intent targets.
            UserPropertyEntry.INSTANCE.servicePackage = "com.xiaomi.discover";
        } else {
            Log.d(this.TAG, "bind get apps");
            intent.setPackage(pkg);
            UserPropertyEntry.INSTANCE.servicePackage = pkg;
        }

        return intent;
    }

     /**
      * synchronized so that concurrent first calls create and store only one uuid. The uuid is
      * looked up in memory first, then in storage. Only if both are empty is a new uuid_ value
      * made.
      */
     public synchronized void sendData(String dataType, JSONObject dataJson){
        try {
            // the uuid is cached in memory and persisted on first creation
            String uuid;
            if (!ArrayUtil.isEmpty(new String[]{DeviceInfo.uuid})) {
                uuid = DeviceInfo.uuid;
            } else {
                DeviceInfo.uuid = StorageUtil.getString(this.context, "uuid");
                if (ArrayUtil.isEmpty(new String[]{DeviceInfo.uuid})) {
                    DeviceInfo.uuid = "uuid_" + UUID.randomUUID().toString();
                    StorageUtil.putString(this.context, "uuid", DeviceInfo.uuid);
                }
                uuid = DeviceInfo.uuid;
            }
            dataJson.put("uuid", uuid);
            // Any exception here, such as billingService still being null in H5 mode, is only
            // logged and the event is dropped.
            this.billingService.sendData(dataType, dataJson.toString());
        } catch (Exception e) {
            Log.d(this.TAG, dataType + ": e = " + e.getMessage());
        }

    }

}
