/*
 * Holds the consent layout that receives the inset values, and whether the bottom gesture inset
 * should be applied to it.
 */
package com.cleversolutions.internal.consent;

final class InsetsPaddingState implements InsetsPaddingHelper.InsetsTarget {
    final ConsentLayout layout;

    final boolean consumeBottom;

    InsetsPaddingState(ConsentLayout layout, boolean consumeBottom) {
        this.layout = layout;
        this.consumeBottom = consumeBottom;
    }
}
