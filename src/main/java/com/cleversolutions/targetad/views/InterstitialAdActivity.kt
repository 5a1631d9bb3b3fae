package com.cleversolutions.targetad.views

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.targetad.TargetAdSdk
import com.cleversolutions.targetad.TargetFullscreenAgent

/**
 * Fullscreen ad of the PSVTarget library: the content's image, which opens its link, and a close
 * control. Closing the activity (the control or Back) reports the ad closed.
 */
class InterstitialAdActivity : Activity() {

    private var agent: TargetFullscreenAgent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken and cleared at once. A recreated activity then finds no agent and finishes.
        val agent = pendingAgent
        pendingAgent = null
        val content = agent?.content
        if (agent == null || content == null) {
            // Nothing to show. agent stays null, so onDestroy reports no close.
            finish()
            return
        }
        this.agent = agent
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        val image = ImageView(this)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.setOnClickListener { TargetAdSdk.click(agent, this, content) }
        root.addView(image, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // 12 dp in pixels, rounded. Density 2.0 gives 24.5, which becomes 24 px.
        val padding = (resources.displayMetrics.density * 12 + 0.5f).toInt()
        val close = TextView(this)
        close.text = "\u2715"
        close.textSize = 24f
        close.setTextColor(Color.WHITE)
        close.setPadding(padding, padding, padding, padding)
        close.contentDescription = "Close"
        close.isFocusable = true
        close.setOnClickListener { finish() }
        root.addView(close, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END))
        setContentView(root)
        // A TV remote reaches the close control first.
        if (TargetAdSdk.isAndroidTV) close.requestFocus()

        // No callback is given, so the ad counts as shown even if the image fails to load.
        TargetAdSdk.loadImage(image, content, null)
        agent.onActivityShown()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every way out reports the close: the control, Back, or the system finishing the
        // activity. The agent is cleared after it is told.
        agent?.onActivityClosed()
        agent = null
    }

    internal companion object {
        /**
         * The agent that starts this activity; the activity takes it in onCreate.
         */
        var pendingAgent: TargetFullscreenAgent? = null
    }
}
