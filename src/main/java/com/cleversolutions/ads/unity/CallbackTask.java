/*
 * Queues ad and initialization events onto one background worker and delivers them to the bridge
 * callbacks in the order they were posted. post and postInit each build a task that carries an
 * action code, an optional payload and an int argument. run calls dispatch, which sends the code
 * to the matching callback method. Exceptions thrown while queueing or delivering are logged under
 * the CAS tag and swallowed, so a failing callback never reaches the code that posted the event.
 */
package com.cleversolutions.ads.unity;

import android.util.Log;

import com.cleversolutions.ads.AdStatusHandler;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class CallbackTask implements Runnable {
    static final int LOAD_SUCCESSFULLY = 1;
    static final int LOAD_FAILED = 2;
    static final int SHOW_SUCCESSFULLY = 3;
    static final int SHOW_FAILED = 4;
    static final int CLICKED = 5;
    static final int REWARDED = 6;
    static final int CLOSED = 7;

    static final int UPDATE_RECT = 8;
    static final int CAS_INITIALIZED = 9;
    static final int REVENUE_PAID = 10;

    private final CASCallback callback;
    private final CASInitCallback initCallback;
    private final Object payload;
    private final int action;
    private final int arg;
    /**
     * One core and one maximum thread over an unbounded LinkedBlockingQueue, so tasks run one at a
     * time in FIFO order and execute never rejects a task for lack of capacity.
     */
    private static final ThreadPoolExecutor EXECUTOR =
            new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    static {
        // Lets the only worker thread exit after 5 idle seconds; the next execute starts a fresh
        // one.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private CallbackTask(CASCallback callback, CASInitCallback initCallback,
                         int action, Object payload, int arg) {
        this.callback = callback;
        this.initCallback = initCallback;
        this.action = action;
        // Status handlers are wrapped in CASBridgeImpression here, on the posting thread, which is
        // why the SHOW_SUCCESSFULLY and REVENUE_PAID branches can cast the payload to that type.
        if (payload instanceof AdStatusHandler) {
            this.payload = new CASBridgeImpression((AdStatusHandler) payload);
        } else {
            this.payload = payload;
        }
        this.arg = arg;
    }

    private void dispatch() {
        // The init case is handled before the ad callback is required, because postInit leaves
        // callback null; arg 1 means consent was true and 0 means false.
        if (action == CAS_INITIALIZED) {
            Objects.requireNonNull(initCallback)
                    .onCASInitialized((String) payload, arg == 1);
            return;
        }
        CASCallback callback = Objects.requireNonNull(this.callback);
        switch (action) {
            case LOAD_SUCCESSFULLY:
                callback.onLoaded();
                break;
            case LOAD_FAILED:
                callback.onFailed(arg);
                break;
            case SHOW_SUCCESSFULLY:
                callback.onOpening((CASBridgeImpression) payload);
                break;
            case SHOW_FAILED:
                callback.onShowFailed(arg);
                break;
            case CLICKED:
                callback.onClicked();
                break;
            case REWARDED:
                callback.onComplete();
                break;
            case CLOSED:
                callback.onClosed();
                break;
            case UPDATE_RECT:
                // UPDATE_RECT expects an int array of at least four elements, which are passed to
                // onRect in index order 0, 1, 2, 3.
                int[] rect = (int[]) payload;
                callback.onRect(rect[0], rect[1], rect[2], rect[3]);
                break;
            case REVENUE_PAID:
                callback.onImpression((CASBridgeImpression) payload);
                break;
            default:
                Log.e("CAS", "Unity bridge callback skipped with invalid action " + action);
                break;
        }
    }

    @Override
    public void run() {
        try {
            dispatch();
        } catch (Throwable t) {
            Log.e("CAS", action + " Callback failed", t);
        }
    }

    static void post(CASCallback callback, int action, Object data, int arg) {
        try {
            EXECUTOR.execute(new CallbackTask(callback, null, action, data, arg));
        } catch (Throwable t) {
            Log.e("CAS", "Execute callback failed", t);
        }
    }

    static void postInit(CASInitCallback callback, String error, boolean consent) {
        try {
            EXECUTOR.execute(new CallbackTask(null, callback, CAS_INITIALIZED,
                    error, consent ? 1 : 0));
        } catch (Throwable t) {
            Log.e("CAS", "Execute callback failed", t);
        }
    }

}
