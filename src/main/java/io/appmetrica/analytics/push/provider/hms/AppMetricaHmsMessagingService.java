/*
 * Receives HMS push callbacks and passes them on to the shared push pipeline. Each incoming
 * message carries its data as a JSON string. a() turns that string into a Bundle of string values,
 * and PushServiceFacade.processPush then handles it under the "hms" provider tag. New tokens and
 * tokens supplied by hand are written into k.a and then forwarded to PushServiceFacade. Every
 * entry point reports to TrackersHub and catches any Throwable, so a failure is logged and never
 * thrown back into the HMS service.
 */
package io.appmetrica.analytics.push.provider.hms;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import io.appmetrica.analytics.push.coreutils.internal.PushServiceFacade;
import io.appmetrica.analytics.push.coreutils.internal.utils.CoreUtils;
import io.appmetrica.analytics.push.coreutils.internal.utils.TrackersHub;
import io.appmetrica.analytics.push.logger.internal.PublicLogger;
import io.appmetrica.analytics.push.provider.hms.impl.k;
import io.appmetrica.analytics.push.provider.hms.impl.l;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMetricaHmsMessagingService extends HmsMessageService {

    /**
     * Builds a flat Bundle from a JSON object string by putting getString of each top-level value
     * under its key. Null or empty input, or text that is not a JSON object, gives an empty
     * Bundle. A key whose value cannot be read is skipped on its own. For example, {"title":"Hi"}
     * gives a Bundle with title = "Hi".
     */
    static Bundle a(String remoteMessage) {
        Bundle result = new Bundle();
        if (!TextUtils.isEmpty(remoteMessage)) {
            try {
                JSONObject jsonObject = new JSONObject(remoteMessage);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String next = it.next();
                    try {
                        result.putString(next, jsonObject.getString(next));
                    } catch (JSONException ignored) {
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /**
     * Uses the same conversion as processPush, so the SDK check sees exactly the keys that
     * processing would see.
     */
    public static boolean isNotificationRelatedToSDK(RemoteMessage message) {
        return CoreUtils.isNotificationRelatedToSDK(a(message.getData()));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        processPush(this, message);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            TrackersHub.getInstance().reportEvent("HmsInstanceIdService onNewToken");
            // This makes the same holder update as processToken, and only the facade call differs:
            // this path reports a refresh, while processToken reports a manual send.
            l tokenHolder = k.a;
            tokenHolder.e = token;
            tokenHolder.c.countDown();
            PushServiceFacade.sendTokenOnRefresh(this, "hms", token);
        } catch (Throwable exception) {
            TrackersHub.getInstance().reportError("Token processing failed", exception);
        }
    }

    public void processPush(Context context, RemoteMessage remoteMessage) {
        try {
            // Converts the message and delegates to the Bundle overload, which has its own catch,
            // so this catch only covers failures in getData or the conversion.
            processPush(context, a(remoteMessage.getData()));
        } catch (Throwable e) {
            TrackersHub.getInstance().reportError("Failed to process hms push", e);
        }
    }

    public void processToken(Context context, String token) {
        try {
            TrackersHub.getInstance().reportEvent("HmsInstanceIdService processToken");
            l tokenHolder = k.a;
            tokenHolder.e = token;
            tokenHolder.c.countDown();
            PushServiceFacade.sendTokenManually(context, "hms", token);
        } catch (Throwable error) {
            TrackersHub.getInstance().reportError("Token processing failed", error);
        }
    }

    /**
     * Every push reaches PushServiceFacade through this method, tagged "hms", and the full Bundle
     * is logged before it is handed off.
     */
    public void processPush(Context context, Bundle fullData) {
        try {
            PublicLogger.INSTANCE.info("Receive\nfullData: %s", fullData);
            TrackersHub.getInstance().reportEvent("HmsMessagingService receive push");
            PushServiceFacade.processPush(context, fullData, "hms");
        } catch (Throwable e) {
            TrackersHub.getInstance().reportError("Failed to process hms push", e);
        }
    }
}
