package com.cleversolutions.targetad

/**
 * One ad: the image to show and the link to open on click.
 */
internal class TargetContent(val image: String, val url: String)
