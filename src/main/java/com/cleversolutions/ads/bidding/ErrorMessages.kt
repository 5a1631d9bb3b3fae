package com.cleversolutions.ads.bidding

/**
 * Error message prefix: [prefix] followed by [separator].
 * [create], [concat], [format] and [join] are the same call.
 */
object ErrorMessages {
    @JvmStatic
    fun build(prefix: String, separator: String): String = prefix + separator

    @JvmStatic
    fun create(prefix: String, separator: String) = build(prefix, separator)

    @JvmStatic
    fun concat(prefix: String, separator: String) = build(prefix, separator)

    @JvmStatic
    fun format(prefix: String, separator: String) = build(prefix, separator)

    @JvmStatic
    fun join(prefix: String, separator: String) = build(prefix, separator)
}
