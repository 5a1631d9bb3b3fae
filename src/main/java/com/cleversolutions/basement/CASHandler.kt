package com.cleversolutions.basement

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.cleversolutions.internal.services.AdsCore
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * The library's worker thread ("CAS" handler), the main thread and a pool for IO work.
 */
object CASHandler {
    private val thread = HandlerThread("CASHandler").apply { start() }

    /** Handler of the library's worker thread. */
    @JvmStatic
    val handler: Handler = Handler(thread.looper)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Threads are made as needed and idle ones reused.
     */
    private val ioExecutor = Executors.newCachedThreadPool()

    /** Runs [action] on the worker thread. */
    @JvmStatic
    fun post(action: Runnable) {
        handler.post(action)
    }

    /** Runs [action] on the worker thread after [delayMillis]. */
    @JvmStatic
    fun post(delayMillis: Long, action: Runnable): CASJob {
        // The returned job cancels by this runnable, removing every pending post of it.
        handler.postDelayed(action, delayMillis)
        return CASJob(handler, action)
    }

    /** Runs [action] now when called on the worker thread, else posts it there. */
    @JvmStatic
    fun selft(action: Runnable) {
        // On the worker thread the action runs inline and finishes before the caller goes on.
        if (Looper.myLooper() == handler.looper) action.run()
        else handler.post(action)
    }

    /** Runs [action] on the main thread: now when already on it, else posted. */
    @JvmStatic
    fun main(action: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run()
        else mainHandler.post(action)
    }

    /** Runs [action] on a background IO thread. */
    @JvmStatic
    fun postIO(action: Runnable) {
        ioExecutor.execute(action)
    }

    /**
     * Runs [task] on the main thread and waits up to [timeoutMillis] for its result;
     * 0 does not wait. Returns null when the result is not ready in time.
     */
    @JvmStatic
    fun <T> awaitMain(timeoutMillis: Long, task: Callable<T>): T? {
        // Already on the main thread: posting and waiting would block the thread the task needs,
        // so it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) return task.call()
        val future = FutureTask(task)
        mainHandler.post(future)
        // With 0 the task still runs later on the main thread; its result is dropped.
        if (timeoutMillis <= 0L) return null
        return try {
            future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            Log.e("CAS", "Await main thread task: $e")
            null
        }
    }

    /** Whether the device has a network connection now. */
    @JvmStatic
    fun isNetworkConnected(): Boolean = AdsCore.networkStateManager.isConnected
}
