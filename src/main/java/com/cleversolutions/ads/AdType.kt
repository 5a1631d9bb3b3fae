package com.cleversolutions.ads

/**
 * Ad formats. [toFlag] gives the format's bit in the enabled-formats mask.
 */
enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    None;

    /** Banner 1, Interstitial 2, Rewarded 4, None 0. */
    fun toFlag(): Int = when (this) {
        // Each format has its own bit, so formats combine with or: Banner and Rewarded give 5.
        Banner -> 1
        Interstitial -> 2
        Rewarded -> 4
        None -> 0
    }
}
