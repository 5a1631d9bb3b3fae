/*
 * Tests manager initialization against a MockWebServer: fetching settings from the endpoint,
 * reading cached settings with no request, demo data in test mode, and the errors for an empty id
 * and for an unreachable endpoint. The local start helper points the manager at the server through
 * the endpoint mediation extra and can seed the settings cache first. The server starts before and
 * shuts down after each test, so requestCount only counts requests of the current test.
 */
package com.cleversolutions.internal.impl

import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.testing.TestManagers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * Manager initialization against the settings stand-in of stubs/server/settings.
 */
@RunWith(RobolectricTestRunner::class)
class ManagerInitializationTest {

    /**
     * Responses are served in the order they are enqueued.
     */
    private val server = MockWebServer()
    private val settingsJson = TestManagers.settingsJson

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** Starts [id] with settings from the endpoint at [base], or from the cache when [cached]. */
    private fun start(id: String, testMode: Boolean = false, base: String = server.url("/settings").toString(),
                      cached: String? = null): Pair<MediationManager, InitialConfiguration?> =
        TestManagers.start(id, cached) { it.withTestAdMode(testMode).withMediationExtras(RemoteSettingsLoader.KEY_ENDPOINT, base) }

    @Test
    fun loadsSettingsFromEndpoint() {
        // Exactly one response is queued for the one expected fetch.
        server.enqueue(MockResponse().setBody(settingsJson))
        val (manager, config) = start("com.example.loaded")
        assertNotNull(config)
        assertNull(config!!.error)
        assertEquals("USA", config.countryCode)
        // takeRequest returns null if nothing arrived within a second, so the !! fails the test
        // then.
        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        // The request path is the endpoint base followed by "/<id>.json".
        assertEquals("/settings/com.example.loaded.json", request.requestUrl.encodedPath())
        assertEquals("7", request.requestUrl.queryParameter("formats"))
        // The adapters of the listed networks got their entries
        val adMob = AdapterRegistry.instance.getAdapter("AdMob")!!
        assertEquals("AdMob", adMob.networkInfo!!.net)
        assertTrue(AdapterRegistry.instance.getAdapter("AdColony")!!.networkInfo!!.settings.contains("app_Id"))
        // The same id returns the same manager
        assertTrue(manager === start("com.example.loaded").first)
    }

    @Test
    fun secondStartReadsCache() {
        // Port 1 on loopback refuses connections, so success here can only come from the seeded
        // cache, and the server sees no request.
        val (_, config) = start("com.example.cached", base = "http://127.0.0.1:1/settings", cached = settingsJson)
        assertNull(config!!.error)
        assertEquals("USA", config.countryCode)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun testModeWithoutDotUsesDemoData() {
        // An id without a dot in test mode initializes without contacting the server and sets the
        // last-page content.
        val (manager, config) = start("demo_app", testMode = true)
        assertNull(config!!.error)
        assertTrue(manager.isDemoAdMode)
        assertNotNull(manager.lastPageAdContent)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun emptyIdReportsError() {
        // Nothing is cached and the id is empty, so initialization ends with an error.
        val (manager, config) = start("")
        assertNotNull(config!!.error)
        // The manager still exists, under the id "Invalid".
        assertEquals("Invalid", manager.managerID)
    }

    @Test
    fun unreachableEndpointReportsNoConnection() {
        // No cache and a refused connection give the error text "No connection".
        val (_, config) = start("com.example.offline", base = "http://127.0.0.1:1/settings")
        assertEquals("No connection", config!!.error)
    }
}
