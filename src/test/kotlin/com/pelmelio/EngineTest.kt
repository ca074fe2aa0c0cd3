/*
 * Exercises the engine helpers against the test panel. With a refused token, subProfileUpdate
 * leaves no imported profile. With the right token, it replaces the earlier profile with a single
 * active, imported profile named 边云, and a second update keeps that profile's uuid. The second
 * test checks that startClashService returns a consent intent and starts nothing until consent is
 * set, then that running and stopping TunService switches the running flag.
 */
package com.pelmelio

import com.github.kr328.clash.service.model.Profile
import com.pelmelio.mvp.presenter.subProfileUpdate
import com.pelmelio.remote.Remote
import com.pelmelio.utils.startClashService
import com.pelmelio.utils.stopClashService
import com.pelmelio.utils.withClash
import com.pelmelio.utils.withProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun subscriptionReplacesOldProfilesThenRefreshesInPlace() = runBlocking {
        val url = reset().url + "/api/v1/client/subscribe?token=demo-token&flag=clash"
        withProfile { create(Profile.Type.Url, "old") }
        // Swapping in "wrong" for the token makes the panel refuse; runCatching keeps the failure
        // so it can be asserted.
        val refused = runCatching { withProfile { subProfileUpdate(url.replace("demo-token", "wrong"), null) {} } }
        assertTrue(refused.isFailure)
        // The "old" profile was never imported, so finding no imported profile shows the refused
        // update added nothing.
        assertNull(withProfile { queryAll() }.firstOrNull { it.imported })

        withProfile { subProfileUpdate(url, null) {} }
        // single() fails unless the "old" profile is gone and exactly one profile remains.
        val profile = withProfile { queryAll() }.single()
        assertTrue(profile.active && profile.imported && profile.source == url && profile.name == "边云")
        withProfile { subProfileUpdate(url, null) {} }
        // An unchanged uuid after the second update means the profile was refreshed in place.
        assertEquals(profile.uuid, withProfile { queryActive() }?.uuid)

        ShadowVpnService.setPrepareResult(null)
        app.startClashService()
        runStartedService()
        // Groups and proxies are readable only once the started service has run.
        assertEquals(listOf("节点选择", "自动选择"), withClash { queryAllGroupNames() })
        assertEquals(listOf("自动选择", "香港 01", "日本 01"), withClash { queryGroup("节点选择", com.github.kr328.clash.core.model.ProxySort.Default) }.proxies.map { it.name })
    }

    @Test
    fun serviceStartsOnlyWithConsentAndReportsItsState() = runBlocking {
        val url = reset().url + "/api/v1/client/subscribe?token=demo-token&flag=clash"
        withProfile { subProfileUpdate(url, null) {} }
        // No prepare result has been set yet, so the call returns a consent intent and no service
        // start is recorded.
        assertNotNull(app.startClashService())
        assertNull(shadowOf(app).peekNextStartedService())

        ShadowVpnService.setPrepareResult(null)
        assertNull(app.startClashService())
        val service = runStartedService()
        assertTrue(Remote.broadcasts.clashRunning)
        app.stopClashService()
        // The recorded stop intent must name the same class as the running service.
        assertEquals(shadowOf(app).nextStoppedService.component?.className, service.get().javaClass.name)
        // stopClashService only records the stop; the flag clears after the service is destroyed
        // and the looper is idled.
        service.destroy()
        idle()
        assertFalse(Remote.broadcasts.clashRunning)
    }
}
