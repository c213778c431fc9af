/*
 * Runs the module's two background jobs, the renderer check and the survey warm, against the stub
 * backend process and watches them from outside. The tests see the work through three traces: the
 * renderer version and cached files, the last_version_check key in the module's preferences, and
 * the module's log lines read through logged(). Each test polls with waitFor until one of those
 * traces appears, and only then asserts. No test can know when a background job has finished
 * except by one of these signals.
 */
package io.selrator.caching

import android.content.Context
import io.selrator.core.CacheConfig
import io.selrator.core.SelraTorConfig
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The tests read the module's metadata preferences directly, because last_version_check is the
     * only sign that a check has ended, including a check that failed or was rejected.
     */
    private val prefs = context.getSharedPreferences("selrator_cache_metadata", Context.MODE_PRIVATE)
    /**
     * Logging is on because several assertions match log text.
     */
    private val cache = SelraTorCaching(context).apply {
        configure(SelraTorConfig(enableLogging = true))
    }

    @Test
    fun newerRendererIsDownloadedCachedAndServed() {
        val old = "old".toByteArray()
        // The test seeds version 1.0.0 with a matching hash, so the highest version the stub
        // serves counts as newer.
        cache.cacheRenderer(old, "1.0.0", sha256(old))
        cache.setNetworkClient(StubBackend.client())

        cache.checkForRendererUpdateAsync("test-key")
        waitFor { cache.getRendererVersion() == "1.2.0" }
        assertArrayEquals(File("stubs/data/renderer/1.2.0.html").readBytes(), cache.getCachedRenderer()!!.readBytes())

        // The test waits until the first check has recorded itself; a second call inside the
        // interval is then expected to log a skip instead of running.
        waitFor { prefs.contains("last_version_check") }
        cache.checkForRendererUpdateAsync("test-key")
        assertTrue(logged("Skipping version check"))
    }

    @Test
    fun contentWithoutMarkersIsNotCachedAndTheFailedCheckBacksOff() {
        // This file goes into the per-JVM data copy and becomes the highest version. The stub
        // hashes the bytes it serves, so the hash matches and only the content check can reject
        // the file.
        val fake = File(StubBackend.dataDir, "renderer/9.0.0.html")
        fake.writeText("<html>maintenance</html>")
        try {
            cache.setNetworkClient(StubBackend.client())
            cache.checkForRendererUpdateAsync("test-key")
            waitFor { prefs.contains("last_version_check") }
        } finally {
            // The file is deleted so that later tests in the same JVM see 1.2.0 as the newest
            // version again.
            fake.delete()
        }
        assertTrue(logged("NOT a valid renderer"))
        assertNull(cache.getRendererVersion())
        assertNull(cache.getCachedRenderer())
        // Retried 30 minutes on, not after the full 24-hour interval.
        val retryIn = prefs.getLong("last_version_check", 0) + 24 * 60 * 60 * 1000L - System.currentTimeMillis()
        // The record plus the 24-hour interval, minus now, is the wait before the next check. A
        // result near 30 minutes means the time was stored about 23.5 hours back; the 5-minute
        // slack covers time spent since.
        assertTrue(retryIn in 25 * 60 * 1000L..30 * 60 * 1000L)
    }

    @Test
    fun disallowedDownloadUrlIsNeverFetched() {
        // Reached as localhost, the stub names a download URL off the allowlisted hosts.
        cache.setNetworkClient(StubBackend.client("localhost"))
        cache.checkForRendererUpdateAsync("test-key")
        waitFor { prefs.contains("last_version_check") }
        assertTrue(logged("Rejecting renderer downloadUrl"))
        // No "Downloaded" line shows the rejected URL was never fetched.
        assertFalse(logged("Downloaded"))
        assertNull(cache.getCachedRenderer())
    }

    @Test
    fun pinOrDisabledAutoUpdateSkipsTheCheck() {
        // Without a network client a check that ran would fail and record itself at once.
        cache.updateCacheConfig(CacheConfig(rendererVersionPin = "1.0.0"))
        cache.checkForRendererUpdateAsync("test-key")
        cache.updateCacheConfig(CacheConfig(rendererAutoUpdate = false))
        cache.checkForRendererUpdateAsync("test-key")
        // Nothing is expected to appear, so there is nothing to poll for; the test gives any stray
        // background work half a second instead.
        Thread.sleep(500)
        assertTrue(logged("Renderer version pinned to: 1.0.0"))
        assertTrue(logged("Renderer auto-update disabled"))
        assertFalse(prefs.contains("last_version_check"))
    }

    @Test
    fun surveysInTheManifestAreWarmedIntoTheCache() {
        cache.setNetworkClient(StubBackend.client())
        cache.warmSurveyCacheAsync("test-key")
        // These are the two files in stubs/data/surveys, which the manifest lists.
        for (id in listOf("nps-2026", "onboarding")) {
            waitFor { cache.getCachedSurvey(id) != null }
            assertEquals(File("stubs/data/surveys/$id.json").readText(), cache.getCachedSurvey(id))
        }
        // A warm repeated at once is expected to log a skip.
        cache.warmSurveyCacheAsync("test-key")
        assertTrue(logged("Skipping survey warm"))
    }
}
