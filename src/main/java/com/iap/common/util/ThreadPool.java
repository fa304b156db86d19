package com.iap.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ThreadPool {
    /** Several threads: h5Fallback blocks one while the load callback runs the task on another. */
    public static final Executor executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "iap-common");
        thread.setDaemon(true);
        return thread;
    });
}
