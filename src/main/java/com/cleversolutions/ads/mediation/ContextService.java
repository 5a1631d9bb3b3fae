package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;

/**
 * Gives the library its application and the current foreground activity.
 */
public interface ContextService {

    /** @throws ActivityNotFoundException when there is no usable activity */
    Activity getActivity() throws ActivityNotFoundException;

    /**
     * The OrNull forms return null where the others throw ActivityNotFoundException.
     */
    Activity getActivityOrNull();

    /** @throws ActivityNotFoundException when there is no application */
    Application getApplication() throws ActivityNotFoundException;

    /** @throws ActivityNotFoundException when there is no context */
    Context getContext() throws ActivityNotFoundException;

    Context getContextOrNull();
}
