package com.cleversolutions.internal.consent;

/**
 * Pairs a ConsentLayout with whether it takes the bottom gesture inset.
 */
final class InsetsPaddingState implements InsetsPaddingHelper.InsetsTarget {
    final ConsentLayout padding;

    final boolean consumeBottom;

    InsetsPaddingState(ConsentLayout padding, boolean consumeBottom) {
        this.padding = padding;
        this.consumeBottom = consumeBottom;
    }
}
