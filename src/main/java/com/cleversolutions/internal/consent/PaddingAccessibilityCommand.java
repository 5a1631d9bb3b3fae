/*
 * Accessibility command that passes its stored side value to the consent layout's
 * performAccessibilityAction and always reports the action as handled by returning true.
 */
package com.cleversolutions.internal.consent;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

final class PaddingAccessibilityCommand implements AccessibilityViewCommand {
    final ConsentLayout layout;
    final int side;

    PaddingAccessibilityCommand(ConsentLayout layout, int side) {
        this.layout = layout;
        this.side = side;
    }

    @Override
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments commandArguments) {
        this.layout.performAccessibilityAction(this.side);
        return true;
    }
}
