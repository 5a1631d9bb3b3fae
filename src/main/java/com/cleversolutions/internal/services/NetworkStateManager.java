package com.cleversolutions.internal.services;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Tracks whether the device has a network connection. Work posted while there is none waits
 * here and runs once a connection comes back.
 */
public abstract class NetworkStateManager {

    private final ArrayList<Runnable> waiting = new ArrayList<>();

    /**
     * Handler that posted work runs on; null while no context was given.
     */
    public Handler getHandler() {
        return null;
    }

    public abstract boolean isConnected();

    /**
     * True while a connection is up, so ad work may run at once.
     */
    public boolean isBusy() {
        return isConnected();
    }

    /**
     * Runs the action on the handler when a connection is up, otherwise once one comes back.
     */
    public void post(Runnable action) {
        // The check and the add happen under the lock that onConnected takes, so an action added
        // here is seen by the next onConnected.
        synchronized (waiting) {
            if (!isConnected()) {
                waiting.add(action);
                return;
            }
        }
        // Dispatched outside the lock, so a long action without a handler does not hold up other
        // posts.
        dispatch(action);
    }

    /**
     * Called by subclasses when a connection became available: runs the waiting work.
     */
    protected void onConnected() {
        ArrayList<Runnable> actions;
        synchronized (waiting) {
            if (waiting.isEmpty()) return;
            // Copied and cleared under the lock, then run outside it. An action that posts again
            // while offline waits for the next connection.
            actions = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable action : actions) {
            dispatch(action);
        }
    }

    private void dispatch(Runnable action) {
        Handler handler = getHandler();
        // Without a handler the action runs on the caller's thread, which is the connection
        // callback's thread for waiting work.
        if (handler != null) handler.post(action);
        else action.run();
    }
}
