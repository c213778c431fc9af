/*
 * Drives SelraTorCaching's synchronous API directly, with no network client. The tests cover
 * renderer storage under a hash check, semver ordering, the paywall, survey and asset caches, the
 * size limit with eviction, and stats. Some tests read or age files under filesDir/selrator
 * directly, to check the on-disk format and to make entries look old.
 */
package io.selrator.caching

import android.content.Context
import io.selrator.core.CacheConfig
import io.selrator.core.SelraTorConfig
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SelraTorCachingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cache = SelraTorCaching(context)
    /**
     * This is the root the tests expect the module to write under, with subfolders such as
     * paywalls and assets.
     */
    private val cacheDir = File(context.filesDir, "selrator")

    @Test
    fun configureUpdateAndResetDriveLimitsLoggingAndClearing() {
        cache.updateCacheConfig(CacheConfig(enableDiskCache = false)) // ignored before configure
        cache.configure(SelraTorConfig(enableLogging = true, cacheConfig = CacheConfig()))
        cache.cachePaywall("home", """{"title":"Pro"}""")
        assertEquals("""{"title":"Pro"}""", cache.getCachedPaywall("home"))
        assertTrue(logged("Configured v2.0.0"))

        // A maximum age of -1 makes any entry too old, so the same paywall now reads as null. This
        // shows that updateCacheConfig takes effect once configure has run.
        cache.updateCacheConfig(CacheConfig(maxCacheAge = -1))
        assertNull(cache.getCachedPaywall("home"))

        cache.reset()
        // After reset, no cached bytes are expected to remain on disk.
        assertEquals(0L, cache.getTotalCacheSize())
        assertNull(cache.getCachedPaywallAgeMs("home"))
        assertTrue(logged("Reset complete"))
    }

    @Test
    fun rendererIsStoredAndServedOnlyWhileItsHashMatches() {
        val html = "<div id=\"paywall-root\"></div>".toByteArray()
        assertTrue(cache.cacheRenderer(html, "1.0.0", sha256(html)))
        assertEquals("1.0.0", cache.getRendererVersion())
        assertArrayEquals(html, cache.getCachedRenderer()!!.readBytes())

        val file = cache.getCachedRenderer()!!
        file.writeBytes("tampered!".toByteArray())
        // The test changes both the bytes and the modification time, and expects the hash mismatch
        // to make the file unavailable.
        file.setLastModified(file.lastModified() + 5_000)
        assertNull(cache.getCachedRenderer())
    }

    @Test
    fun rendererWithWrongHashIsNotStored() {
        val html = "renderer".toByteArray()
        assertFalse(cache.cacheRenderer(html, "1.0.0", sha256("other".toByteArray())))
        assertNull(cache.getRendererVersion())
        assertNull(cache.getCachedRenderer())
    }

    @Test
    fun rendererUpdatesOnlyToNewerVersions() {
        // With no renderer cached, any version is expected to count as an update.
        assertTrue(cache.shouldUpdateRenderer("1.0.0"))
        val html = "renderer".toByteArray()
        cache.cacheRenderer(html, "1.2.0", sha256(html))

        // Parts compare as numbers, so 10 > 2; compared as strings, "1.10.0" would sort below
        // "1.2.0".
        assertTrue(cache.shouldUpdateRenderer("1.10.0"))
        assertFalse(cache.shouldUpdateRenderer("1.1.9"))
        assertFalse(cache.shouldUpdateRenderer("1.2.0"))
        // Build metadata after + is ignored, so this counts as equal to 1.2.0. A pre-release is
        // lower than its release.
        assertFalse(cache.shouldUpdateRenderer("1.2.0+build.7"))
        assertFalse(cache.shouldUpdateRenderer("1.2.0-rc.1"))
        // A version that is not semver, such as "latest", is expected to count as an update.
        assertTrue(cache.shouldUpdateRenderer("latest"))
    }

    @Test
    fun preReleasesOrderBySemverRules() {
        // Numeric pre-release parts compare as numbers (2 < 11), and numeric parts sort below
        // alphanumeric ones. A shorter pre-release that shares the same prefix sorts lower.
        assertTrue(cache.compareSemver("1.0.0-beta.2", "1.0.0-beta.11")!! < 0)
        assertTrue(cache.compareSemver("1.0.0-1", "1.0.0-alpha")!! < 0)
        assertTrue(cache.compareSemver("1.0.0-alpha", "1.0.0-alpha.1")!! < 0)
        assertTrue(cache.compareSemver("1.0.0-alpha", "1.0.0-beta")!! < 0)
        // A two-part version is not valid semver, so the comparison gives null.
        assertNull(cache.compareSemver("1.0", "1.0.0"))
    }

    @Test
    fun paywallIsGzippedOnDiskExpiresAndClears() {
        val json = """{"id":"home","title":"Go Pro"}"""
        cache.cachePaywall("home.v2", json)
        cache.cachePaywall("sale", json)
        // The identifier's dot becomes an underscore in the file name.
        val bytes = File(cacheDir, "paywalls/home_v2.json.gz").readBytes()
        // The gzip format starts with the bytes 0x1f and 0x8b.
        assertEquals(0x1f, bytes[0].toInt() and 0xff)
        assertEquals(0x8b, bytes[1].toInt() and 0xff)

        assertEquals(json, cache.getCachedPaywall("home.v2"))
        assertTrue(cache.getCachedPaywallAgeMs("home.v2")!! in 0..60_000)
        assertNull(cache.getCachedPaywallWithMaxAge("home.v2", -1))

        // Clearing one identifier leaves the other paywall cached.
        cache.clearPaywallCache("home.v2")
        assertNull(cache.getCachedPaywall("home.v2"))
        assertNull(cache.getCachedPaywallAgeMs("home.v2"))
        assertEquals(json, cache.getCachedPaywall("sale"))
        cache.clearPaywallCaches()
        assertNull(cache.getCachedPaywall("sale"))
    }

    @Test
    fun surveyIsCachedAndCleared() {
        cache.cacheSurvey("nps", """{"q":1}""")
        assertEquals("""{"q":1}""", cache.getCachedSurvey("nps"))
        cache.clearSurveyCaches()
        assertNull(cache.getCachedSurvey("nps"))
    }

    @Test
    fun assetIsCachedWhetherOrNotItsUrlHasAnExtension() {
        // One URL has no extension and one has .png; both must round-trip.
        for (url in listOf("https://cdn.selrator.io/assets/logo", "https://cdn.selrator.io/assets/hero.png")) {
            val bytes = url.toByteArray()
            cache.cacheAsset(url, bytes)
            assertArrayEquals(bytes, cache.getCachedAsset(url))
        }
        assertNull(cache.getCachedAsset("https://cdn.selrator.io/assets/other.png"))
    }

    @Test
    fun disabledDiskCacheWritesNothing() {
        cache.configure(SelraTorConfig(cacheConfig = CacheConfig(enableDiskCache = false)))
        cache.cachePaywall("home", "{}")
        cache.cacheSurvey("nps", "{}")
        cache.cacheAsset("https://cdn.selrator.io/a.png", ByteArray(10))
        assertEquals(0L, cache.getTotalCacheSize())
    }

    @Test
    fun overLimitWriteEvictsLargestAgeTimesSizeFirstAndDropsMetadata() {
        // The default limit of 50 MB lets the 6 MB asset in without eviction.
        cache.configure(SelraTorConfig())
        val huge = "https://cdn.selrator.io/assets/huge.bin"
        val fresh = "https://cdn.selrator.io/assets/fresh.bin"
        cache.cacheAsset(huge, ByteArray(6 * 1024 * 1024))
        cache.cachePaywall("stale", """{"title":"old"}""")
        // Both written long ago: age x size of the huge one passes Long's range.
        File(cacheDir, "assets").listFiles()!!.single().setLastModified(1_000)
        File(cacheDir, "paywalls/stale.json.gz").setLastModified(1_000)

        // The new limit is 1,048,576 + 10 bytes. The 1 MB write fills all but 10 bytes, and a gzip
        // file is longer than that. So both old entries must go, which leaves exactly 1 MB.
        cache.updateCacheConfig(CacheConfig(maxCacheSizeBytes = 1024 * 1024L + 10))
        cache.cacheAsset(fresh, ByteArray(1024 * 1024))

        assertNull(cache.getCachedAsset(huge))
        // A null age shows that eviction dropped the paywall's metadata as well as its file.
        assertNull(cache.getCachedPaywallAgeMs("stale"))
        assertNotNull(cache.getCachedAsset(fresh))
        assertEquals(1024 * 1024L, cache.getTotalCacheSize())
    }

    @Test
    fun ageSizeComparatorPutsFutureTimestampsLast() {
        val now = 10_000L
        val entries = listOf(
            Triple(File("future"), now + 5_000, 1_000_000L),
            Triple(File("big"), now - 10, 500L),
            Triple(File("old"), now - 1_000, 10L)
        )
        // "old" scores 1,000 ms × 10 = 10,000 and "big" scores 10 × 500 = 5,000, so the larger
        // product comes first. The future entry goes last despite its size.
        assertEquals(listOf("old", "big", "future"), entries.sortedWith(AgeSizeComparator(now)).map { it.first.name })
    }

    @Test
    fun statsCountEachCacheAndClearAllEmptiesThem() {
        val html = "renderer".toByteArray()
        cache.cacheRenderer(html, "1.0.0", sha256(html))
        cache.cachePaywall("home", "{}")
        cache.cacheSurvey("nps", "{}")
        cache.cacheAsset("https://cdn.selrator.io/a.png", ByteArray(100))

        val stats = cache.getCacheStats()
        // The stats hold the version, whether a renderer file is present, the paywall, survey and
        // asset counts, and the total size.
        assertEquals(SelraTorCaching.CacheStats("1.0.0", true, 1, 1, 1, cache.getTotalCacheSize()), stats)
        // The 8-byte renderer plus the 100-byte asset make 108 bytes; the paywall and survey files
        // add more.
        assertTrue(stats.totalSizeBytes > 108)

        cache.clearAll()
        assertEquals(SelraTorCaching.CacheStats(null, false, 0, 0, 0, 0), cache.getCacheStats())
    }
}
