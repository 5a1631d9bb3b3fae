package com.lornevan.base;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PSVUtils {
    /**
     * One worker thread with an unbounded queue, so callbacks to Unity run one at a time in
     * posting order, off the main thread.
     */
    private static final ThreadPoolExecutor UNITY_EXECUTOR =
            new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    static {
        // Lets the single worker exit after 5 s idle. The next task starts a new worker, and tasks
        // still run one at a time.
        UNITY_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private PSVUtils() {
    }

    public static Executor getUnityExecutor() {
        return UNITY_EXECUTOR;
    }
}
