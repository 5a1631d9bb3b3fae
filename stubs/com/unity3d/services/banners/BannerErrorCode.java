// Stand-in for the Unity Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.unity3d.services.banners;

public enum BannerErrorCode {
    UNKNOWN,
    NO_FILL
}
