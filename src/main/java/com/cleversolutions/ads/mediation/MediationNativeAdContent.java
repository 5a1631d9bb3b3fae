/*
 * Holds the assets of one native ad. A network adapter subclass fills them through the setters
 * after its load, and CASNativeView reads them back through the getters when it builds its layout.
 * The subclass also supplies the media view on request through createMediaContentView and releases
 * the network's ad in destroy. Reference assets stay null until set, so readers treat null as an
 * absent asset.
 */
package com.cleversolutions.ads.mediation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

/**
 * The assets of a native ad that CASNativeView renders. Each asset may be missing (null).
 */
public abstract class MediationNativeAdContent {
    private String headline;
    private String body;
    private String callToAction;
    /**
     * Boxed so that null can mean no rating; CASNativeView adds a five-star bar only when this is
     * non-null, showing 4.3 as 4.3 stars.
     */
    private Double starRating;
    private String advertiser;
    private String store;
    private String price;
    /**
     * When both this and iconUri are set, CASNativeView shows this drawable and ignores the URI;
     * the URI is loaded only when no drawable is given.
     */
    private Drawable icon;
    private Uri iconUri;
    private Drawable mediaImage;
    private Uri mediaImageUri;
    private float mediaContentAspectRatio;
    private boolean hasVideoContent;
    /**
     * A view that belongs to the network; CASNativeView takes it out of any parent it has and
     * places it in the top-end corner of the ad.
     */
    private View adChoicesContent;

    public String getHeadline() { return headline; }

    public void setHeadline(String value) { headline = value; }

    public String getBody() { return body; }

    public void setBody(String value) { body = value; }

    public String getCallToAction() { return callToAction; }

    public void setCallToAction(String value) { callToAction = value; }

    public Double getStarRating() { return starRating; }

    public void setStarRating(Double value) { starRating = value; }

    public String getAdvertiser() { return advertiser; }

    public void setAdvertiser(String value) { advertiser = value; }

    public String getStore() { return store; }

    public void setStore(String value) { store = value; }

    public String getPrice() { return price; }

    public void setPrice(String value) { price = value; }

    public Drawable getIcon() { return icon; }

    public void setIcon(Drawable value) { icon = value; }

    public Uri getIconUri() { return iconUri; }

    public void setIconUri(Uri value) { iconUri = value; }

    public void setMediaImage(Drawable value) { mediaImage = value; }

    public Uri getMediaImageUri() { return mediaImageUri; }

    public void setMediaImageUri(Uri value) { mediaImageUri = value; }

    public float getMediaContentAspectRatio() { return mediaContentAspectRatio; }

    public void setMediaContentAspectRatio(float value) { mediaContentAspectRatio = value; }

    public void setHasVideoContent(boolean value) { hasVideoContent = value; }

    public View getAdChoicesContent() { return adChoicesContent; }

    public void setAdChoicesContent(View value) { adChoicesContent = value; }

    /** The view of the main media (image or video), or null when there is none. */
    public abstract View createMediaContentView(Context context);

    /** Releases the network's native ad. */
    public void destroy() {
    }
}
