/*
 * Keeps weak references to the activities the app resumes, so ad code can get a usable foreground
 * Activity without keeping it alive. onActivityResumed moves the activity to the end of a list and
 * makes it current; onActivityDestroyed drops destroyed, cleared or finishing entries and points
 * current at the last one left. getActivityOrNull tries the current reference first, then scans
 * the list from newest to oldest and prunes dead entries as it goes. The list is guarded by
 * synchronizing on itself, and both event handlers return early while FullscreenContent.isShowing
 * is true, so the list does not change during that time.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.internal.content.FullscreenContent
import java.lang.ref.WeakReference

/**
 * Tracker and storage for current active [Activity] in Foreground.
 *
 * Uses weak references.
 */
internal class ActivityContext(
    private val application: Application?,
    activity: Activity?
) : ContextService, ActivityListener {

    /**
     * Most recently resumed activity; it is read without the lock in getActivityOrNull.
     */
    private var currentRef: WeakReference<Activity>? = null
    /**
     * Ordered oldest to newest, so the last entry is the most recently resumed activity.
     */
    private val activityRefs = ArrayList<WeakReference<Activity>>()

    init {
        if (activity != null) {
            activityRefs.add(WeakReference(activity))
        }
    }

    /**
     * Try find valid Foreground activity context for managing methods which required.
     *
     * @throws ActivityNotFoundException When cannot find any Activity to use as context
     */
    override fun getActivity() = getActivityOrNull() ?: throw ActivityNotFoundException()

    override fun getActivityOrNull(): Activity? {
            val current = currentRef?.get()
            if (current != null && !current.isFinishing)
                return current

            // Activity likely became unusable
            // by lost weak ref or finishing this context
            synchronized(activityRefs) {
                // The scan walks backward so that removeAt(i) only shifts entries that have
                // already been visited.
                var i = activityRefs.lastIndex
                while (i >= 0) {
                    val prevActivity = activityRefs[i].get()
                    if (prevActivity != null && !prevActivity.isFinishing) {
                        return prevActivity
                    }
                    // Remove unusable activity ref
                    activityRefs.removeAt(i)
                    i--
                }
            }

            // Reached only when the list has been emptied by pruning; this returns the current
            // activity even when it is finishing, or null.
            return currentRef?.get()
        }

    /**
     * getApplication and getContext throw when no application was given, while getContextOrNull
     * returns null instead.
     */
    override fun getApplication() = application ?: throw ActivityNotFoundException()

    override fun getContext() = application ?: throw ActivityNotFoundException()

    override fun getContextOrNull() = application

    override fun onActivityResumed(activity: Activity) {
        if (FullscreenContent.isShowing
            || currentRef?.get() == activity
        ) {
            // Should ignore any call from CAS ad
            return
        }
        synchronized(activityRefs) {
            // Remove activity ref if exist and active
            var newIndex = 0
            // In-place compaction moves each entry that does not refer to this activity forward.
            // For example, resuming B over [A,B,C] gives newIndex 2 and [A,C,C], and slot 2 then
            // gets the new B ref, giving [A,C,B]. Cleared references are kept here.
            for (i in activityRefs.indices) {
                if (activityRefs[i].get() != activity) {
                    if (i != newIndex) activityRefs[newIndex] = activityRefs[i]
                    newIndex++
                }
            }
            val newRef = WeakReference(activity)
            if (newIndex == activityRefs.size) {
                activityRefs.add(newRef)
            } else {
                activityRefs[newIndex] = newRef
            }
            currentRef = newRef
        }

        if (AdsCore.instance.isDebugMode) {
            Log.d("CAS", "Activity changed")
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (FullscreenContent.isShowing) {
            return
        }
        synchronized(activityRefs) {
            // Remove destroyed activity ref
            var newIndex = 0
            // Keeps only entries that are alive, not finishing and not the destroyed activity. For
            // example, destroying B in [A,B,C] compacts it to [A,C,C], the tail is trimmed to
            // [A,C], and current becomes C.
            for (i in activityRefs.indices) {
                val prevActivity = activityRefs[i].get()
                if (prevActivity != null && prevActivity != activity && !prevActivity.isFinishing) {
                    if (newIndex != i) activityRefs[newIndex] = activityRefs[i]
                    newIndex++
                }
            }
            if (newIndex < activityRefs.size) {
                for (i in activityRefs.lastIndex downTo newIndex) {
                    activityRefs.removeAt(i)
                }
            }
            // Null when no usable activity remains.
            currentRef = activityRefs.lastOrNull()
        }
    }

}
