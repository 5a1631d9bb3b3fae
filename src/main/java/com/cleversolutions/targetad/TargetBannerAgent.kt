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
        content = try {
            TargetAdSdk.findContent(info)
        } catch (e: Throwable) {
            onAdFailedToLoad("Invalid content: $e", 0)
            return
        }
        if (content == null) {
            onAdFailedToLoad("No Fill", 3)
            return
        }
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val imageView = view ?: ImageView(context).also {
            it.scaleType = ImageView.ScaleType.FIT_CENTER
            it.layoutParams = createLayoutParams()
            it.setOnClickListener(this)
            view = it
        }
        TargetAdSdk.loadImage(imageView, content ?: return, this)
    }

    override fun onSuccess() {
        onAdLoaded()
    }

    override fun onError() {
        onAdFailedToLoad("Image load failed", 0)
    }

    override fun onClick(v: View) {
        val content = content ?: return
        // An empty link cancels the click before it is reported.
        if (content.url.isEmpty()) {
            warning("Click ad URL is empty")
            return
        }
        onAdClicked()
        try {
            TargetAdSdk.openLink(context, content)
        } catch (e: Throwable) {
            warning("Open url: $e")
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        view = null
        content = null
    }
}
