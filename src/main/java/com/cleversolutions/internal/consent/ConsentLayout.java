package com.cleversolutions.internal.consent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;

/**
 * Root view of the consent dialog. It scrolls its content on small screens and keeps it clear of
 * the system bars: InsetsPaddingHelper writes the insets here and updateInsets adds them to the
 * padding the layout was inflated with.
 */
public class ConsentLayout extends ScrollView {
    int topInset;
    int bottomInset;
    private final int basePaddingTop;
    private final int basePaddingBottom;

    public ConsentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured before any insets arrive. updateInsets then adds to the inflated padding
        // instead of piling up: base 16 plus inset 24 stays 40 on every call.
        basePaddingTop = getPaddingTop();
        basePaddingBottom = getPaddingBottom();
        InsetsPaddingHelper.applyInsetsPadding(this, new InsetsPaddingState(this, true));
        ViewCompat.addAccessibilityAction(this, "Scroll to top",
                new PaddingAccessibilityCommand(this, View.FOCUS_UP));
        ViewCompat.addAccessibilityAction(this, "Scroll to buttons",
                new PaddingAccessibilityCommand(this, View.FOCUS_DOWN));
    }

    void updateInsets() {
        // Left and right padding are kept as they are.
        setPadding(getPaddingLeft(), basePaddingTop + topInset,
                getPaddingRight(), basePaddingBottom + bottomInset);
    }

    /**
     * Scrolls fully towards the given side, View.FOCUS_UP or View.FOCUS_DOWN.
     */
    void performAccessibilityAction(int side) {
        // FOCUS_UP scrolls to the top, FOCUS_DOWN to the bottom, where the buttons are.
        fullScroll(side);
    }
}
