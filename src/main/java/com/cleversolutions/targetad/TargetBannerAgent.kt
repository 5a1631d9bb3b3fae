package com.cleversolutions.targetad

import android.view.View
import android.widget.ImageView
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.squareup.picasso.Callback

/**
 * Banner of the app's own ad: an image view that opens the content's link on click.
 */
class TargetBannerAgent(
    private val info: MediationInfo,
    ownRefresh: Boolean
) : MediationBannerAgent(ownRefresh), View.OnClickListener, Callback {

    private var content: TargetContent? = null

    override var view: ImageView? = null

    override fun requestAd() {
        // findContent reports the failure itself, so a null result just ends the request.
        content = TargetAdSdk.findContent(this, info)
        if (content != null) requestMainThread()
    }

    override fun onRequestMainThread() {
        // The view is made once and reused by later loads until disposeAd clears it.
        val imageView = view ?: ImageView(context).also {
            it.scaleType = ImageView.ScaleType.FIT_CENTER
            it.layoutParams = createLayoutParams()
            it.setOnClickListener(this)
            view = it
        }
        // Content cleared before this main-thread step ends the load with no callback.
        TargetAdSdk.loadImage(imageView, content ?: return, this)
    }

    override fun onSuccess() {
        onAdLoaded()
    }

    override fun onError() {
        onAdFailedToLoad("Image load failed", 0)
    }

    override fun onClick(v: View) {
        // A click after disposeAd finds no content and is dropped.
        TargetAdSdk.click(this, context, content ?: return)
    }

    override fun disposeAd() {
        super.disposeAd()
        view = null
        content = null
    }
}
