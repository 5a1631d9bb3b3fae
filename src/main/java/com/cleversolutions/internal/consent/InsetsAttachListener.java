package com.cleversolutions.internal.consent;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Requests the insets once the view is attached, then removes itself.
 */
final class InsetsAttachListener implements View.OnAttachStateChangeListener {
    @Override
    public void onViewAttachedToWindow(View v) {
        // Removed first, so later reattaches do not request the insets again.
        v.removeOnAttachStateChangeListener(this);
        // Requested only once attached, since a detached view gets no insets.
        ViewCompat.requestApplyInsets(v);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }
}
