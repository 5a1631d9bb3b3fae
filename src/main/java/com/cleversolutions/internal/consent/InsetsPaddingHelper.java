/*
 * Installs a window insets listener on a view. The listener stores the system bar top inset in the
 * consent layout and, when requested, the mandatory gesture bottom inset, then asks the layout to
 * update. The target passed in must be an InsetsPaddingState, because the listener casts it to
 * that type. Insets are requested at once if the view is attached; otherwise an attach listener is
 * added.
 */
package com.cleversolutions.internal.consent;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class InsetsPaddingHelper {
    /**
     * Holds a view's padding with start and end following layout direction, plus top and bottom.
     */
    static final class PaddingSnapshot {
        public int bottom;
        public int end;
        public int start;
        public int top;

        PaddingSnapshot(int start, int top, int end, int bottom) {
            this.start = start;
            this.top = top;
            this.end = end;
            this.bottom = bottom;
        }
    }

    interface InsetsTarget {
    }

    static void applyInsetsPadding(final View view, final InsetsTarget insetsTarget) {
        final PaddingSnapshot paddingSnapshot = new PaddingSnapshot(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                int start = paddingSnapshot.start;
                // Throws ClassCastException for any other InsetsTarget implementation.
                InsetsPaddingState state = (InsetsPaddingState) insetsTarget;
                Insets barInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets gestureInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());
                int paddingBottom;
                int paddingLeft;
                int paddingRight;
                state.layout.topInset = barInsets.top;
                paddingBottom = view.getPaddingBottom();
                paddingLeft = view.getPaddingLeft();
                paddingRight = view.getPaddingRight();
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
                if (state.consumeBottom)
                    state.layout.bottomInset = gestureInsets.bottom;
                if (state.consumeBottom)
                    state.layout.updateInsets();
                // Returns the insets unconsumed, so child views still receive them.
                return windowInsetsCompat;
            }
        });
        // Insets are only dispatched to attached views, so a detached view waits for attachment
        // through InsetsAttachListener.
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new InsetsAttachListener());
        }
    }
}
