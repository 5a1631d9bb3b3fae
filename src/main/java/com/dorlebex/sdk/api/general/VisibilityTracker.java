package com.dorlebex.sdk.api.general;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a view while it is attached and reports each change between visible on screen and
 * hidden; a detached view counts as hidden.
 */
public class VisibilityTracker implements ViewTreeObserver.OnPreDrawListener {
    private final View view;
    private final Rect rect = new Rect();
    private VisibilityCallback callback;
    /**
     * Starts false, so a view that is never on screen never triggers the callback.
     */
    private boolean visible;

    public VisibilityTracker(View view) {
        this.view = view;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The pre-draw listener lives only while attached; it is added here and removed on
                // detach.
                v.getViewTreeObserver().addOnPreDrawListener(VisibilityTracker.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(VisibilityTracker.this);
                // No draw follows a detach, so hidden is reported here directly.
                update(false);
            }
        });
    }

    public void setCallback(VisibilityCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onPreDraw() {
        // isShown covers hidden ancestors; getGlobalVisibleRect is false when no part is on
        // screen.
        update(view.isShown() && view.getGlobalVisibleRect(rect));
        // True lets the draw go ahead.
        return true;
    }

    private void update(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (callback != null) {
                callback.onVisibilityChange(visible);
            }
        }
    }
}
