package com.cleversolutions.targetad

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import org.json.JSONObject

/**
 * The bundled PSVTarget library: it serves the app's own ads, an image that opens a link.
 *
 * The content comes from the settings of the network entry, a JSON object
 * `{"image": "<image URL>", "url": "<link opened on click>"}`. An entry without an image (such as
 * the endless entry) uses the last content the network's other entries gave.
 * Demo mode serves a plain placeholder instead of the image.
 */
object TargetAdSdk {
    private var debugMode = false
    internal var isDemoMode = false
        private set
    internal var isAndroidTV = false
        private set
    private var contextService: ContextService? = null
    private var picasso: Picasso? = null
    /**
     * Content of the last entry that had an image. It is shared by every agent of this network and
     * outlives the entry it came from.
     */
    private var lastContent: TargetContent? = null

    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    fun setDemoMode(demo: Boolean) {
        isDemoMode = demo
    }

    fun setContextService(service: ContextService) {
        contextService = service
    }

    fun setAndroidTV(isTV: Boolean) {
        isAndroidTV = isTV
    }

    fun initialize() {
        // Without a context service no Picasso is built here. The image calls then build one from
        // the view's or caller's context.
        contextService?.let { picasso = Picasso.with(it.context) }
        log("Initialized, demo mode $isDemoMode, Android TV $isAndroidTV")
    }

    internal fun log(message: String) {
        if (debugMode) Log.d("PSVTarget", message)
    }

    /**
     * Reads the entry's content and keeps it for entries that have none; without content the
     * [agent] fails to load. In demo mode an empty placeholder content is returned when nothing is found.
     */
    internal fun findContent(agent: MediationAgent, info: MediationInfo): TargetContent? {
        try {
            val settings = info.settings
            // Empty settings, or settings without an image, fall through to the last content.
            if (settings.isNotEmpty()) {
                val json = JSONObject(settings)
                val image = json.optString("image")
                if (image.isNotEmpty()) {
                    // Kept so that later entries without an image reuse it.
                    return TargetContent(image, json.optString("url")).also { lastContent = it }
                }
            }
        } catch (e: Throwable) {
            // Settings that are not JSON fail this load at once, with no fallback to the last
            // content.
            agent.onAdFailedToLoad("Invalid content: $e", 0)
            return null
        }
        // Real content wins over the demo placeholder. The placeholder's empty url makes clicks
        // cancel without being reported.
        val content = lastContent ?: if (isDemoMode) TargetContent("", "") else null
        if (content == null) agent.onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        return content
    }

    /**
     * Shows the content's image, or the demo placeholder, and calls back once it is in the view.
     */
    internal fun loadImage(view: ImageView, content: TargetContent, callback: Callback?) {
        if (isDemoMode) {
            // A solid colour stands in for the image, so demo mode never downloads anything.
            view.setImageDrawable(ColorDrawable(0xFF1976D2.toInt()))
            callback?.onSuccess()
            return
        }
        (picasso ?: Picasso.with(view.context)).load(content.image).into(view, callback)
    }

    /**
     * Downloads the content's image into the cache, so the fullscreen ad shows it at once.
     */
    internal fun fetchImage(context: Context, content: TargetContent, callback: Callback) {
        if (isDemoMode) {
            // There is nothing to download in demo mode, so the fetch succeeds at once.
            callback.onSuccess()
            return
        }
        (picasso ?: Picasso.with(context)).load(content.image).fetch(callback)
    }

    /**
     * Reports the [agent]'s click and opens the content's link; an empty link cancels the click
     * before it is reported.
     */
    internal fun click(agent: MediationAgent, context: Context, content: TargetContent) {
        // Checked before onAdClicked, so an empty link is never reported as a click.
        if (content.url.isEmpty()) {
            agent.warning("Click ad URL is empty")
            return
        }
        agent.onAdClicked()
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content.url))
            // Starting an activity from a context that is not an activity needs a new task, or
            // startActivity throws.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Throwable) {
            // A link no app can open only warns. The click has already been reported.
            agent.warning("Open url: $e")
        }
    }
}
