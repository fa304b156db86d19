// Stand-in for AppMetrica Push's PushServiceFacade (io.appmetrica.analytics:push is not served
// here). It logs and keeps the last push and token it was given, per provider.
package io.appmetrica.analytics.push.coreutils.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class PushServiceFacade {
    private static final String TAG = "AppMetricaPush";

    public static volatile Bundle lastPush;
    public static volatile String lastToken;
    public static volatile String lastProvider;

    public static void processPush(Context context, Bundle push, String provider) {
        Log.i(TAG, "push from " + provider + ": " + push);
        lastPush = push;
        lastProvider = provider;
    }

    public static void sendTokenOnRefresh(Context context, String provider, String token) {
        Log.i(TAG, "refreshed " + provider + " token: " + token);
        lastToken = token;
        lastProvider = provider;
    }

    public static void sendTokenManually(Context context, String provider, String token) {
        Log.i(TAG, "manual " + provider + " token: " + token);
        lastToken = token;
        lastProvider = provider;
    }
}
