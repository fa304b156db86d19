// Stand-in for the HMS push provider's token holder (io.appmetrica.analytics:push-provider-hms is
// not served here): the latest token, and a latch opened once a token has come.
package io.appmetrica.analytics.push.provider.hms.impl;

import java.util.concurrent.CountDownLatch;

public final class l {
    public final CountDownLatch c = new CountDownLatch(1);
    public volatile String e;
}
