package com.cleversolutions.ads.mediation

/**
 * Thrown while an agent is built when the network settings lack the id named [name].
 */
class NotFoundIDException(name: String) : Exception("Not found $name in network settings")
