// Stand-in for AppMetrica Push's TrackersHub (io.appmetrica.analytics:push is not served here):
// logs the events and errors reported to it.
package io.appmetrica.analytics.push.coreutils.internal.utils;

import android.util.Log;

public final class TrackersHub {
    private static final TrackersHub INSTANCE = new TrackersHub();

    public static TrackersHub getInstance() {
        return INSTANCE;
    }

    public void reportEvent(String event) {
        Log.i("AppMetricaPush", "event: " + event);
    }

    public void reportError(String message, Throwable error) {
        Log.e("AppMetricaPush", message, error);
    }
}
