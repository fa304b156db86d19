// Stand-in for AppMetrica Push's CoreUtils (io.appmetrica.analytics:push is not served here).
package io.appmetrica.analytics.push.coreutils.internal.utils;

import android.os.Bundle;

public final class CoreUtils {
    /** The key this stand-in takes as the mark of a push sent through AppMetrica. */
    public static final String SDK_PUSH_KEY = "appmetrica_push";

    public static boolean isNotificationRelatedToSDK(Bundle push) {
        return push != null && push.containsKey(SDK_PUSH_KEY);
    }
}
