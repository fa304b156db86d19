// Stand-in for AppMetrica Push's PublicLogger (io.appmetrica.analytics:push is not served here).
package io.appmetrica.analytics.push.logger.internal;

import android.util.Log;

public final class PublicLogger {
    public static final PublicLogger INSTANCE = new PublicLogger();

    public void info(String format, Object... args) {
        Log.i("AppMetricaPush", String.format(format, args));
    }
}
