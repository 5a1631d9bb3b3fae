/*
 * Tests BannerContainer in a live Robolectric activity: a 320 by 50 AdMob banner loads, a new one
 * replaces it after a 10-second refresh interval set in the settings, a no-fill refresh falls back
 * to the manager's last-page content at banner height, a disabled banner type reports an error
 * until enabled, and a stored refresh interval applies. placeBanner attaches the container with a
 * listener that counts loads in loaded and keeps the last error in failed. The refresh interval
 * lives in the process-wide CAS.settings, so tearDown writes it back after each test to keep tests
 * independent.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.internal.services.AdPreferences
import com.cleversolutions.testing.TestManagers
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The banner view an app puts in its activity, served by the AdMob stand-in. */
@RunWith(RobolectricTestRunner::class)
class BannerViewTest {

    /**
     * setup() runs the activity through resume, so the container is attached to a live window.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Counts every onBannerLoaded call, including refreshes and the last-page fallback.
     */
    private var loaded = 0
    /**
     * Last error reported to the listener; null means no failure so far.
     */
    private var failed: AdError? = null

    /**
     * Runs after every test, including ones that fail midway, so a changed interval never leaks
     * into the next test.
     */
    @After
    fun tearDown() {
        // The remote refresh interval stays in the process-wide settings: back to the default
        TestManagers.field(CAS.settings, "bannerRefreshIntervalValue").set(CAS.settings, -1)
    }

    /** Puts a banner view of [manager] in the activity, which starts its load. */
    private fun placeBanner(manager: MediationManager): BannerContainer {
        // AdSize.BANNER fixes the sizes checked later: 320 by 50 on the AdMob view and its pixel
        // height on the last page.
        val banner = BannerContainer(activity, AdSize.BANNER, manager)
        banner.setListener(object : BannerContainer.Listener {
            override fun onBannerLoaded(view: BannerContainer) { loaded++ }
            override fun onBannerFailed(view: BannerContainer, error: AdError) { failed = error }
        })
        activity.setContentView(banner)
        return banner
    }

    @Test
    fun showsBannerRefreshesAndFallsBackToLastPage() {
        // The change lambda sets displayOptions.bannerInterval to 10, matching the 10-second
        // looper advances below.
        val settings = TestManagers.settingsFor("AdMob") {
            it.getJSONObject("displayOptions").put("bannerInterval", 10)
        }
        // Passing the activity makes the manager initialize from it rather than from the
        // application.
        val manager = TestManagers.start("com.example.banner.refresh", settings, activity).first
        val banner = placeBanner(manager)
        assertTrue(TestManagers.waitFor { loaded == 1 })
        // The first child is the loaded ad view; its adSize reports width and height in dp.
        val first = banner.getChildAt(0) as BaseAdView
        assertEquals(320, first.adSize.width)
        assertEquals(50, first.adSize.height)

        // After the refresh interval a new banner takes its place
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertTrue(TestManagers.waitFor { loaded == 2 })
        // The container swaps its child rather than adding one: one child, and a different object
        // from the first.
        assertEquals(1, banner.childCount)
        assertNotSame(first, banner.getChildAt(0))

        // The next one finds no fill: the last page shows, at the banner's size
        manager.lastPageAdContent = LastPageAdContent("Flight Control", "Land them all", "https://example.com", "", "")
        // Forces the following loads to fail so the refresh finds no fill and the fallback path
        // runs.
        MobileAds.failNextLoad(3)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // The last page counts as a load, so loaded reaches 3 and failed stays null.
        assertTrue(TestManagers.waitFor { loaded == 3 })
        val lastPage = banner.getChildAt(0) as CASNativeView
        assertEquals("Flight Control", lastPage.headlineView!!.text.toString())
        // The last page takes the banner's height in pixels, i.e. 50 dp converted with the
        // activity's display density.
        assertEquals(AdSize.BANNER.heightPixels(activity), lastPage.layoutParams.height)
        assertEquals(1, banner.childCount)
        assertNull(failed)
    }

    @Test
    fun disabledBannersReport1002UntilEnabled() {
        val manager = TestManagers.start("com.example.banner.disabled", TestManagers.settingsFor("AdMob"), activity).first
        // Disabled before the view is placed, so its first load attempt already meets the disabled
        // manager.
        manager.setEnabled(AdType.Banner, false)
        val banner = placeBanner(manager)
        assertTrue(TestManagers.waitFor { failed != null })
        assertEquals(AdError.CODE_MANAGER_IS_DISABLED, failed!!.code)
        // Nothing is added to the container on the failure.
        assertEquals(0, banner.childCount)
        // The view stays queued: enabling banners serves it
        manager.setEnabled(AdType.Banner, true)
        // No new load call is made here: enabling the type alone must deliver the load.
        assertTrue(TestManagers.waitFor { loaded == 1 })
        assertTrue(banner.getChildAt(0) is BaseAdView)
    }

    @Test
    fun storedRefreshIntervalAppliesWhenSettingsGiveNone() {
        // A first manager has checked the stored preferences' version for the process
        TestManagers.start("com.example.banner.stored.first", TestManagers.settingsFor("AdMob"))
        // commit() writes synchronously, so the stored value is in place before the next manager
        // starts.
        AdPreferences.getAdPreferences(activity).edit().putInt("pref_banner_refresh", 45).commit()
        TestManagers.start("com.example.banner.stored", TestManagers.settingsFor("AdMob"))
        // The settings give no interval, so the stored 45 is what CAS.settings reports.
        assertEquals(45, CAS.settings.bannerRefreshInterval)
    }
}
