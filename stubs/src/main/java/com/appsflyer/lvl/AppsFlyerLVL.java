// Stand-in for AppsFlyer's licence-verification module (com.appsflyer.lvl, not served here), which the
// served AppsFlyer SDK links against: a licence check stand-in, so it always answers a failure.
package com.appsflyer.lvl;

import android.content.Context;

public final class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("No licence service"));
    }
}
