// Stand-in for the HMS push provider's holder of the token holder (io.appmetrica.analytics:
// push-provider-hms is not served here).
package io.appmetrica.analytics.push.provider.hms.impl;

public final class k {
    public static final l a = new l();
}
