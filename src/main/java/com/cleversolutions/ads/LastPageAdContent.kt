package com.cleversolutions.ads

/**
 * The app's own ad shown when no network fills: a headline, a text, an image and an icon
 * that open [destinationURL].
 */
class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String,
    val imageURL: String,
    val iconURL: String
)
