package com.cleversolutions.internal.impl

/** The banner view under the name the manager uses for it. */
typealias CASBannerInternal = BannerContainer
