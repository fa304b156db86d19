/*
 * Runs the H5 payment page in an H5WebView. initH5WebView creates the view and loads
 * Constants.H5_URL. On Android P and later it first gives a secondary process its own WebView data
 * directory. queryPurchasesH5 prunes the stored unknown_orders list and saves it back, then calls
 * window.queryPurchases with this app's order ids through loadUrlH5. loadUrlH5 fails at once while
 * webView is null, so initH5WebView must run first.
 */
package com.iap.common.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.iap.common.constants.Constants;
import com.iap.common.listener.ResultCallback;
import com.iap.common.util.ArrayUtil;
import com.iap.common.util.StorageUtil;
import com.iap.common.web.H5WebView;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;

public final class H5PaymentBridge {
    public  final String TAG = "b";

    /**
     * WebView calls must run on the main thread, so loadUrlH5 posts its work through this handler.
     */
    public  final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until initH5WebView runs, and is replaced on each later call.
     */
    public  H5WebView webView;

    public void queryPurchasesH5(Context context, String skuType, H5Callback h5Callback) {
        Log.d(TAG,"queryPurchasesH5");
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("skuType",skuType);
            String unknownOrder= StorageUtil.getString(context,"unknown_orders") ;
            // When the stored value is judged empty or is the text "[]", the callback gets an
            // empty purchases object at once and no JavaScript runs.
            if(ArrayUtil.isEmpty(new String[]{unknownOrder})|| TextUtils.equals(unknownOrder,"[]") ){
                String emptyOrderList="{purchases:[]}";
                h5Callback.listener.onResult(emptyOrderList);
                Log.d(TAG,"purchases is empty");
                return;
            }
            JSONArray unknownOrderJsonArray=new JSONArray(unknownOrder);
            JSONArray ids=new JSONArray();
            int length=unknownOrderJsonArray.length();
            for(int i=0;i<length;i++){
                JSONObject tempJson=unknownOrderJsonArray.optJSONObject(i);
                // optLong returns 0 when orderTime is absent, so such an entry counts as old and
                // is removed.
                long orderTime= tempJson.optLong("orderTime");
                String pkgName=tempJson.optString("pkg");
                // orders older than four days are dropped from the stored list
                if ((new Date().getTime()-orderTime)> 345600000L){
                    // Removing shifts later entries left, so length and i are lowered to recheck
                    // the same index. With three entries, removing index 1 moves the third entry
                    // to index 1, and it is checked next.
                    unknownOrderJsonArray.remove(i);
                    length--;
                    i--;
                }else if(TextUtils.equals(pkgName, UserPropertyEntry.INSTANCE.packageName)) {

                    JSONObject idJson = new JSONObject().put("id", tempJson.optString("orderId"));
                    ids.put(idJson);
                }
            }
            // The pruned list is saved even when no entry matched this package.
            StorageUtil.putString(context,"unknown_orders",unknownOrderJsonArray.toString());
            jsonObject.put("orderList",ids);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        // escape the JSON so it stays inside the single-quoted JavaScript string
        String escapedJson=jsonObject.toString().replace("\\","\\\\").replace("'","\\'");
        String h5Url="javascript:window.queryPurchases('"+escapedJson+"')";
        loadUrlH5(h5Callback,h5Url);
    }

    /**
     * A missing view is reported through onFailure with ERROR, without touching the main thread.
     */
    public  void loadUrlH5(ResultCallback  resultCallback, String url){
        if (webView==null){
            Log.d(TAG,"mWebView is null");
            resultCallback.onFailure(BillingResponseCode.ERROR,"request error,please check the network");
            return;
        }
        // The callback is set before loadUrl, so the page's reply reaches this request's callback.
        mainHandler.post(()-> {
            webView.setH5ToCallBack(resultCallback);
            webView.loadUrl(url);
        });
    }

    public void     initH5WebView(Context context) {
        Log.d(TAG,"initH5WebView");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processNamePkg = null;
            try {
                @SuppressLint("PrivateApi") Class activityThread = Class.forName("android.app.ActivityThread");
                @SuppressLint("SoonBlockedPrivateApi") Method method = activityThread.getMethod("currentProcessName");
                // currentProcessName is read by reflection. If that throws, processNamePkg stays
                // null.
                processNamePkg = (String) method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String pkgName = context.getPackageName();
            Log.d(TAG, "mainProcess:" + pkgName + "\tcurrentProcess:" + processNamePkg);
            // a WebView in a secondary process needs its own data directory
            if (!TextUtils.equals(pkgName, processNamePkg) ) {
                try {
                    // The suffix must be set before any WebView is created in the process, so this
                    // comes before the constructor below.
                    WebView.setDataDirectorySuffix("for_" + processNamePkg);
                } catch (Exception e) {
                    Log.d(TAG, "WebView.setDataDirectorySuffix error:" + e);
                }
            }
        }
        webView = new H5WebView(context);
        webView.loadUrl(Constants.H5_URL);

    }
}
