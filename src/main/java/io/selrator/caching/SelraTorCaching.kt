/*
 * Stores and serves the SDK's on-disk caches: a SHA-256-verified renderer HTML file,
 * GZIP-compressed paywall and survey JSON, and raw asset bytes, all under one directory in the
 * app's files area. Per-entry write times live in a private SharedPreferences file, and every read
 * compares them against a max age. When a write pushes the total size over the limit, the biggest
 * and oldest files are deleted first. Background work runs on an IO coroutine scope: a
 * rate-limited renderer version check and survey prefetch, both needing setNetworkClient first;
 * configure supplies the limits and logging flag.
 */
package io.selrator.caching

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorModule
import io.selrator.core.CacheConfig
import io.selrator.managers.ApiClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Constructed with only a Context; until configure runs, config is null and every cache limit
 * falls back to the defaults written inline in each method.
 */
class SelraTorCaching(private val context: Context) : SelraTorModule, SelraTor.CacheManagerInterface {
    override val name = "Caching"
    override val version = "2.0.0"

    /**
     * Null before configure and after reset; methods then use built-in defaults, and log stays
     * silent.
     */
    private var config: SelraTorConfig? = null
    /**
     * Set only through setNetworkClient; while null, the manifest fetch, renderer download and
     * survey warm log an error and stop.
     */
    private var network: ApiClient? = null

    override fun setNetworkClient(client: ApiClient) {
        this.network = client
    }

    companion object {
        internal const val TAG = "SelraTorCaching"
        private const val PREFS_NAME = "selrator_cache_metadata"
        private const val CACHE_DIR_NAME = "selrator"
        private const val KEY_RENDERER_VERSION = "renderer_version"
        private const val KEY_RENDERER_SHA256 = "renderer_sha256"
        private const val KEY_RENDERER_UPDATED_AT = "renderer_updated_at"
        private const val KEY_LAST_VERSION_CHECK = "last_version_check"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when the config has no rendererCheckInterval.
         */
        private const val DEFAULT_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L  // 24 hours

        // Backoff window applied after a failed version check, so a transient
        // failure retries sooner than the full check interval.
        private const val FAILURE_RETRY_INTERVAL_MS = 30 * 60 * 1000L  // 30 minutes

        private const val KEY_LAST_SURVEY_WARM = "last_survey_warm"
        private const val SURVEY_WARM_INTERVAL_MS = 1 * 60 * 60 * 1000L  // 1 hour

        // Hard cap on the renderer size advertised by the manifest.
        internal const val MAX_RENDERER_SIZE_BYTES: Long = 8L * 1024 * 1024 // 8MB

        // HTTPS host allowlist for the renderer download URL: the host must equal
        // one of these (without the leading dot) or be a subdomain of one.
        private val ALLOWED_RENDERER_HOST_SUFFIXES = listOf(".selrator.io", ".supabase.co")
    }

    /**
     * Holds the renderer version and hash, the last-check and last-warm timestamps, and one
     * "<kind>_<id>_cached_at" timestamp per cached entry; clearAll wipes all of it.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Each directory is created on first access, and mkdirs on an existing directory does nothing,
     * so the getters below are always safe to call.
     */
    private val cacheBaseDir: File by lazy {
        File(context.filesDir, CACHE_DIR_NAME).also { it.mkdirs() }
    }

    private val paywallsCacheDir: File by lazy {
        File(cacheBaseDir, "paywalls").also { it.mkdirs() }
    }

    private val surveysCacheDir: File by lazy {
        File(cacheBaseDir, "surveys").also { it.mkdirs() }
    }

    private val rendererCacheDir: File by lazy {
        File(cacheBaseDir, "renderer").also { it.mkdirs() }
    }

    private val assetsCacheDir: File by lazy {
        File(cacheBaseDir, "assets").also { it.mkdirs() }
    }

    /**
     * A var so reset can swap in a fresh scope; SupervisorJob keeps one failed child from
     * cancelling its sibling survey or renderer jobs.
     */
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Per-file locks for concurrent read/write safety
    private val fileLocks = ConcurrentHashMap<String, ReentrantLock>()

    /**
     * getOrPut on a ConcurrentHashMap hands out a single lock per absolute path, so concurrent
     * readers and writers of the same file within this instance serialize on it.
     */
    private fun lockFor(file: File): ReentrantLock {
        return fileLocks.getOrPut(file.absolutePath) { ReentrantLock() }
    }

    /**
     * Inline, so a non-local return inside block still goes through finally and releases the lock.
     */
    private inline fun <T> withFileLock(file: File, block: () -> T): T {
        val lock = lockFor(file)
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Reading getRendererVersion here forces the lazy prefs to load; the cache directory is
     * created only when logging is on, because cacheBaseDir is first touched in the log call.
     */
    override fun configure(config: SelraTorConfig) {
        this.config = config

        if (config.enableLogging) {
            log("Configured v$version")
            log("Cache base: ${cacheBaseDir.absolutePath}")
            log("Renderer version: ${getRendererVersion() ?: "none"}")
        }
    }

    /**
     * The logging flag is captured before config is cleared, because log() checks config and would
     * print nothing afterwards.
     */
    override fun reset() {
        val wasLogging = config?.enableLogging ?: false
        this.config = null

        // Cancel all in-flight coroutines
        scope.cancel()
        // A cancelled scope starts no new coroutines, so without this fresh scope later async
        // calls would silently do nothing.
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Clean up cached files and metadata
        clearAll()

        if (wasLogging) {
            Log.d(TAG, "[SelraTor Caching] Reset complete - all caches cleared")
        }
    }

    /**
     * Does nothing before configure, so a cache config cannot be set without a base config; copy
     * keeps every other field.
     */
    override fun updateCacheConfig(cacheConfig: CacheConfig) {
        val config = this.config ?: return
        this.config = config.copy(cacheConfig = cacheConfig)

        log("Updated cache config: maxAge=${cacheConfig.maxCacheAge}ms, diskEnabled=${cacheConfig.enableDiskCache}")
    }

    // ========== RENDERER CACHE ==========

    override fun getCachedRenderer(): File? {
        // Same fixed path cacheRenderer writes to; a zero-length file counts as missing.
        val rendererFile = File(rendererCacheDir, "paywall-renderer.html")
        if (rendererFile.exists() && rendererFile.length() > 0) {
            // Re-verify the SHA256 recorded at download time before handing the
            // file out, once per (length, lastModified) so repeated calls don't
            // re-hash the body.
            val storedSha = prefs.getString(KEY_RENDERER_SHA256, null)
            if (storedSha != null) {
                // The length:lastModified pair stands in for the content, so a file rewritten with
                // new bytes or a new timestamp gets hashed again.
                val key = "${rendererFile.length()}:${rendererFile.lastModified()}"
                if (verifiedRendererKey != key) {
                    // A read error yields null, which never equals a stored hash, so a file that
                    // cannot be read is treated as mismatched.
                    val actual = try {
                        calculateSha256(rendererFile.readBytes())
                    } catch (e: Exception) { null }
                    // On mismatch the file stays on disk and verifiedRendererKey is left unset, so
                    // each later call hashes and rejects it again until a new download replaces
                    // it.
                    if (actual != storedSha) {
                        Log.e(TAG, "Cached renderer SHA256 mismatch (on-disk corruption?) — discarding cache")
                        return null
                    }
                    verifiedRendererKey = key
                }
            }
            log("Found cached renderer: ${rendererFile.absolutePath} (${rendererFile.length()} bytes)")
            return rendererFile
        }
        log("No cached renderer found")
        return null
    }

    /** "length:lastModified" of the renderer file when it was last SHA-verified in this process. */
    @Volatile private var verifiedRendererKey: String? = null

    /**
     * Written only by cacheRenderer after a hash match, so a non-null value means a verified
     * download completed at some point.
     */
    fun getRendererVersion(): String? = prefs.getString(KEY_RENDERER_VERSION, null)

    /**
     * True iff the on-disk renderer's content hashes to [expectedSha256].
     * Returns false on any read/hash error so a forceUpdate re-pulls rather
     * than silently skipping.
     */
    private fun cachedRendererMatches(expectedSha256: String): Boolean {
        // getCachedRenderer may already have hashed the file; this hashes it again against the
        // manifest's value, which can differ from the stored one.
        val file = getCachedRenderer() ?: return false
        return try {
            calculateSha256(file.readBytes()) == expectedSha256
        } catch (e: Exception) {
            Log.w(TAG, "Failed to hash cached renderer for forceUpdate check", e)
            false
        }
    }

    /**
     * Example: cached "1.2.0" against server "1.10.0" compares 10 > 2 and returns true; server
     * "1.1.9" gives −1 and returns false with a warning; server "latest" fails to parse, so plain
     * inequality returns true.
     */
    fun shouldUpdateRenderer(serverVersion: String): Boolean {
        val cached = getRendererVersion()
        if (cached == null) {
            log("Version check: no cached renderer, will fetch server=$serverVersion")
            return true
        }
        // Only update when server > cached so the renderer never downgrades;
        // unparseable versions fall back to plain inequality.
        val cmp = compareSemver(serverVersion, cached)
        // cmp == 0 for strings that differ only in build metadata or whitespace, so "1.0.0+b1"
        // against "1.0.0" does not trigger a download.
        val shouldUpdate = if (cmp == null) cached != serverVersion else cmp > 0
        if (cmp != null && cmp < 0) {
            Log.w(TAG, "Ignoring renderer downgrade: server=$serverVersion < cached=$cached")
        }
        log("Version check: cached=$cached, server=$serverVersion, shouldUpdate=$shouldUpdate")
        return shouldUpdate
    }

    /**
     * Semver-lite comparison: negative if a < b, 0 equal, positive if a > b. Core
     * versions compare numerically per component; a pre-release is lower than the
     * matching core; pre-release segments compare numerically when both are
     * numbers, numbers sort before alphanumerics, otherwise lexicographically.
     * Returns null when either string is not parseable.
     */
    internal fun compareSemver(a: String, b: String): Int? {
        // A core number too large for Int makes toInt throw NumberFormatException, and that
        // exception goes to the caller rather than becoming null.
        val pa = parseSemver(a) ?: return null
        val pb = parseSemver(b) ?: return null
        // Core parts compare as numbers, not text, so "1.10.0" ranks above "1.9.0".
        for (i in 0 until 3) {
            if (pa.core[i] != pb.core[i]) return pa.core[i].compareTo(pb.core[i])
        }
        val aPre = pa.pre
        val bPre = pb.pre
        // Once the cores match, a version with no pre-release outranks any pre-release: "1.0.0" >
        // "1.0.0-rc.1".
        when {
            aPre.isEmpty() && bPre.isEmpty() -> return 0
            aPre.isEmpty() -> return 1   // release > pre-release
            bPre.isEmpty() -> return -1
        }
        // Worked cases: "beta.2" < "beta.11" because 2 < 11; "1" < "alpha" because numeric sorts
        // first; "alpha" < "beta" lexicographically.
        val n = minOf(aPre.size, bPre.size)
        for (i in 0 until n) {
            val x = aPre[i]; val y = bPre[i]
            val xi = x.toIntOrNull(); val yi = y.toIntOrNull()
            val cmp = when {
                xi != null && yi != null -> xi.compareTo(yi)
                xi != null -> -1          // numeric < alphanumeric
                yi != null -> 1
                else -> x.compareTo(y)
            }
            if (cmp != 0) return cmp
        }
        // When every shared segment ties, the longer list wins: "alpha" < "alpha.1".
        return aPre.size.compareTo(bPre.size)
    }

    /**
     * core always holds exactly three ints (major, minor, patch), and pre holds the dot-separated
     * pre-release segments, empty for a release.
     */
    private data class Semver(val core: IntArray, val pre: List<String>)

    /**
     * Leading and trailing whitespace is trimmed before matching; any other deviation from
     * X.Y.Z[-pre][+build] returns null.
     */
    private fun parseSemver(v: String): Semver? {
        /**
         * Group 4 captures the pre-release; build metadata after "+" is matched but not captured,
         * so it never affects ordering.
         */
        val m = Regex("""^(\d+)\.(\d+)\.(\d+)(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?$""")
            .find(v.trim()) ?: return null
        val core = intArrayOf(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
        val preStr = m.groupValues[4]
        val pre = if (preStr.isNotEmpty()) preStr.split(".") else emptyList()
        return Semver(core, pre)
    }

    /**
     * HTTPS + suffix-allowlisted host check on the renderer download URL, so the
     * downloader never fetches an off-origin or non-HTTPS URL.
     */
    internal fun isAllowedRendererUrl(url: String): Boolean {
        // Malformed input makes the URI constructor throw, which the catch turns into false.
        return try {
            val uri = URI(url)
            // A URL without an authority, such as "https:/path", has a null host and is rejected.
            val host = uri.host?.lowercase() ?: return false
            val scheme = uri.scheme?.lowercase()
            if (scheme != "https") return false
            // Example: "cdn.selrator.io" ends with ".selrator.io" and passes, "selrator.io" equals
            // the suffix minus its dot and passes, while "evilbilldog.io" matches neither and
            // fails.
            ALLOWED_RENDERER_HOST_SUFFIXES.any { suffix ->
                host == suffix.removePrefix(".") || host.endsWith(suffix)
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Bytes whose hash mismatches are never written, so the file on disk always matches the hash
     * stored next to it; the check is exact string equality against lowercase hex.
     */
    fun cacheRenderer(bytes: ByteArray, version: String, expectedSha256: String): Boolean {
        return try {
            // Verify SHA256
            val actualSha256 = calculateSha256(bytes)
            if (actualSha256 != expectedSha256) {
                Log.e(TAG, "SHA256 mismatch! Expected: $expectedSha256, Actual: $actualSha256")
                return false
            }

            // Save to file
            val rendererFile = File(rendererCacheDir, "paywall-renderer.html")
            // The file is written before the metadata, and apply() persists the prefs
            // asynchronously, so the version read back can lag the file briefly.
            rendererFile.writeBytes(bytes)

            // Update metadata
            prefs.edit()
                .putString(KEY_RENDERER_VERSION, version)
                .putString(KEY_RENDERER_SHA256, actualSha256)
                .putLong(KEY_RENDERER_UPDATED_AT, System.currentTimeMillis())
                .apply()

            log("Cached renderer v$version (${bytes.size} bytes)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache renderer", e)
            false
        }
    }

    /**
     * Runs on the caller's thread and returns at once; with no config, cfg is null, so auto-update
     * counts as on and the 24-hour default applies.
     */
    override fun checkForRendererUpdateAsync(apiKey: String) {
        val cfg = config?.cacheConfig

        // Only an explicit false disables checks; null from an unconfigured SDK does not.
        if (cfg?.rendererAutoUpdate == false) {
            log("Renderer auto-update disabled")
            return
        }

        // Any pin stops the check entirely; this method never downloads the pinned version.
        if (cfg?.rendererVersionPin != null) {
            log("Renderer version pinned to: ${cfg.rendererVersionPin}")
            return
        }

        // Check if we've checked recently
        val lastCheck = prefs.getLong(KEY_LAST_VERSION_CHECK, 0)
        val checkInterval = cfg?.rendererCheckInterval ?: DEFAULT_CHECK_INTERVAL_MS

        // Example: a check 2 hours ago with the 24-hour interval gives 7,200,000 < 86,400,000, so
        // it is skipped; a stored 0 always passes.
        if (System.currentTimeMillis() - lastCheck < checkInterval) {
            log("Skipping version check - checked ${(System.currentTimeMillis() - lastCheck) / 1000}s ago")
            return
        }

        // The timestamp is written only when the background check finishes, so two calls in quick
        // succession can both launch a check.
        scope.launch {
            checkForRendererUpdate(apiKey)
        }
    }

    /**
     * Every exit writes either a success or a failure timestamp, which is what the rate-limit gate
     * in checkForRendererUpdateAsync reads.
     */
    private suspend fun checkForRendererUpdate(apiKey: String) {
        try {
            log("Checking for renderer updates...")

            // Fetch version manifest
            val manifest = fetchRendererManifest(apiKey) ?: run {
                log("Failed to fetch manifest")
                // Transient fetch failure: retry sooner than the full interval.
                recordCheckFailure()
                return
            }

            // Reject oversized renderers before download.
            if (manifest.sizeBytes > MAX_RENDERER_SIZE_BYTES) {
                // 8 × 1024 × 1024 = 8,388,608 bytes; a manifest that omits sizeBytes parses as 0
                // and passes.
                Log.e(TAG, "Renderer manifest advertises ${manifest.sizeBytes} bytes > cap $MAX_RENDERER_SIZE_BYTES; skipping")
                // Recorded as a success, so an oversized manifest is not fetched again until the
                // full interval passes.
                recordCheckSuccess()
                return
            }

            // Decides on version alone; the hash check for forceUpdate runs only when the manifest
            // sets that flag.
            val versionDiffers = shouldUpdateRenderer(manifest.currentVersion)
            // forceUpdate only re-pulls when the cached bytes differ from the
            // manifest's sha256; otherwise it behaves like the normal path.
            val forcedRepull = manifest.forceUpdate && !cachedRendererMatches(manifest.sha256)

            // Order of choice: a newer or unparseable-and-different version downloads; otherwise
            // forceUpdate downloads only on a hash mismatch; otherwise nothing is fetched and the
            // check still counts as successful.
            val ok = if (versionDiffers) {
                log("Downloading renderer v${manifest.currentVersion}...")
                downloadRenderer(manifest)
            } else if (forcedRepull) {
                log("forceUpdate set and cached renderer differs — re-pulling v${manifest.currentVersion}")
                downloadRenderer(manifest)
            } else {
                if (manifest.forceUpdate) {
                    log("forceUpdate set but cached renderer already matches sha256 — skipping")
                } else {
                    log("Renderer is up to date")
                }
                true
            }
            if (ok) {
                // Success path: push the next check out by the full interval.
                recordCheckSuccess()
            } else {
                recordCheckFailure()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Renderer update check failed", e)
            // Exception (network/parse) path: back off like a failed check.
            recordCheckFailure()
        }
    }

    /**
     * Record a successful version check now: rate-limit the next check by the
     * full configured (or 24h default) interval.
     */
    private fun recordCheckSuccess() {
        // now − lastCheck starts at 0, so the next check waits a full interval.
        prefs.edit().putLong(KEY_LAST_VERSION_CHECK, System.currentTimeMillis()).apply()
    }

    /**
     * Record a failed version check by backdating the last-check timestamp, so
     * the `now - lastCheck < interval` gate in checkForRendererUpdateAsync lets
     * the next check through after `retryAfter` instead of a full `interval`.
     */
    private fun recordCheckFailure() {
        // Reads the current config rather than a captured one, so a config changed mid-check
        // shapes the backoff.
        val interval = config?.cacheConfig?.rendererCheckInterval ?: DEFAULT_CHECK_INTERVAL_MS
        val retryAfter = minOf(FAILURE_RETRY_INTERVAL_MS, interval)
        val now = System.currentTimeMillis()
        // Example with a 24-hour interval: retryAfter is 30 minutes, the stored value is now −
        // 23.5 h, and the gate opens 30 minutes later. With a 10-minute interval, retryAfter is 10
        // minutes, the stored value is now, and the wait equals the interval.
        prefs.edit().putLong(KEY_LAST_VERSION_CHECK, now - interval + retryAfter).apply()
    }

    /**
     * Network errors and bad JSON both come back as null, which the caller treats as a transient
     * failure.
     */
    private suspend fun fetchRendererManifest(apiKey: String): RendererManifest? {
        val net = network ?: run {
            Log.e(TAG, "NetworkClient not available — cannot fetch manifest")
            return null
        }
        return try {
            val body = JSONObject().apply {
                put("platform", "android")
                put("apiKey", apiKey)
            }
            // The body sends the platform and API key; the reply is parsed without checking any
            // status here, so errors must surface as exceptions from the client.
            val responseBody = net.edgeFunctionPost("sdk-renderer-version", body)
            parseManifest(responseBody)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch manifest via NetworkClient", e)
            null
        }
    }

    /**
     * Returns null when a required field is missing or empty, or the download URL fails the
     * allowlist, so a non-null manifest is always usable.
     */
    private fun parseManifest(json: String): RendererManifest? {
        return try {
            val obj = JSONObject(json)
            // ifEmpty's lambda is inlined, so this return exits parseManifest, not just the
            // lambda.
            val currentVersion = obj.optString("currentVersion", "").ifEmpty { return null }
            val downloadUrl = obj.optString("downloadUrl", "").ifEmpty { return null }
            val sha256 = obj.optString("sha256", "").ifEmpty { return null }
            // sizeBytes and forceUpdate are optional and default to 0 and false.
            val sizeBytes = obj.optLong("sizeBytes", 0)
            val forceUpdate = obj.optBoolean("forceUpdate", false)

            // Reject off-origin/non-HTTPS downloadUrl before it can ever be fetched.
            if (!isAllowedRendererUrl(downloadUrl)) {
                Log.e(TAG, "Rejecting renderer downloadUrl (not HTTPS/allowlisted host): $downloadUrl")
                return null
            }

            RendererManifest(currentVersion, downloadUrl, sha256, sizeBytes, forceUpdate)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse manifest", e)
            null
        }
    }

    /**
     * Hands on to fetchValidatedRenderer, which caps the download, checks the renderer markers and
     * the hash, and returns false on any failure, so a failed download counts as a failed check.
     */
    private suspend fun downloadRenderer(manifest: RendererManifest): Boolean {
        val net = network ?: run {
            Log.e(TAG, "NetworkClient not available — cannot download renderer")
            return false
        }
        return withContext(Dispatchers.IO) {
            fetchValidatedRenderer(net, manifest)
        }
    }

    // ========== SURVEY CACHE WARMING ==========

    /**
     * Warm the survey disk cache by fetching the manifest and prefetching all active surveys.
     * Fire-and-forget — runs in background, rate-limited to once per hour.
     */
    override fun warmSurveyCacheAsync(apiKey: String) {
        // The stored value is written only once a non-empty survey list arrives, so an empty or
        // failed manifest leaves the next call free to try again.
        val lastWarm = prefs.getLong(KEY_LAST_SURVEY_WARM, 0)

        if (System.currentTimeMillis() - lastWarm < SURVEY_WARM_INTERVAL_MS) {
            log("Skipping survey warm - warmed ${(System.currentTimeMillis() - lastWarm) / 1000}s ago")
            return
        }

        scope.launch {
            warmSurveyCache(apiKey)
        }
    }

    /**
     * A null network client returns before the try, so no warm timestamp is written and the next
     * call retries.
     */
    private suspend fun warmSurveyCache(apiKey: String) {
        val net = network ?: run {
            Log.e(TAG, "NetworkClient not available — cannot warm survey cache")
            return
        }
        try {
            log("Fetching survey manifest for cache warming...")

            val body = JSONObject().apply {
                put("api_key", apiKey)
            }
            // The survey manifest uses "api_key" where the renderer manifest uses "apiKey"; each
            // endpoint's body is built separately.
            val responseBody = net.edgeFunctionPost("bdsurvey-manifest", body)

            val json = JSONObject(responseBody)
            // A reply without survey_ids returns silently, before the warm timestamp is written.
            val surveyIds = json.optJSONArray("survey_ids") ?: return

            if (surveyIds.length() == 0) {
                log("No active surveys to warm")
                return
            }

            // Mark warm timestamp before starting parallel fetches
            prefs.edit().putLong(KEY_LAST_SURVEY_WARM, System.currentTimeMillis()).apply()

            log("Warming ${surveyIds.length()} survey configs...")

            // Fetch configs in parallel
            val jobs = (0 until surveyIds.length()).map { i ->
                val surveyId = surveyIds.getString(i)
                // Launched on the class scope rather than as children of this coroutine, so
                // reset's cancel stops them too, and each failure is logged and skipped without
                // affecting the others.
                scope.launch {
                    warmSurveyJob(surveyId, net, apiKey)
                }
            }
            // Waits for every prefetch so the completion log comes after all of them, whether or
            // not they succeeded.
            jobs.forEach { it.join() }

            log("Survey cache warming complete")
        } catch (e: Exception) {
            Log.w(TAG, "Survey cache warming failed", e)
        }
    }

    // ========== PAYWALL CACHE ==========

    override fun cachePaywall(identifier: String, jsonData: String) {
        // Check if disk caching is enabled
        val cfg = config?.cacheConfig
        // Disk caching counts as on when config or cacheConfig is null; only an explicit false
        // disables it.
        if (cfg != null && !cfg.enableDiskCache) return

        try {
            // The file name uses the sanitized identifier while the timestamp key uses the raw
            // one, so "home.v2" and "home v2" share the file "home_v2.json.gz".
            val fileName = "${sanitizeFileName(identifier)}.json.gz"
            val file = File(paywallsCacheDir, fileName)

            // Compress with GZIP
            val compressed = compressGzip(jsonData.toByteArray(Charsets.UTF_8))

            // Compression happens outside the lock; only the write holds it, so contention stays
            // short.
            withFileLock(file) {
                file.writeBytes(compressed)
            }

            // Written after the file, so a reader that runs between the two steps can still see
            // the old timestamp.
            prefs.edit()
                .putLong("paywall_${identifier}_cached_at", System.currentTimeMillis())
                .apply()

            log("Cached paywall: $identifier (${jsonData.length} -> ${compressed.size} bytes)")
            // Runs after every write, so the write just made can itself be evicted if it is large.
            enforceDiskSizeLimit()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache paywall: $identifier", e)
        }
    }

    /**
     * Passing null lets getCachedPaywallWithMaxAge fall back to the configured or default max age.
     */
    override fun getCachedPaywall(identifier: String): String? {
        return getCachedPaywallWithMaxAge(identifier, null)
    }

    /**
     * Age in ms of the cached paywall entry, or null if uncached.
     */
    override fun getCachedPaywallAgeMs(identifier: String): Long? {
        // Zero or negative means no timestamp was ever recorded for this identifier.
        val cachedAt = prefs.getLong("paywall_${identifier}_cached_at", 0)
        if (cachedAt <= 0) return null
        return System.currentTimeMillis() - cachedAt
    }

    /**
     * maxAge overrides the config for this one call; otherwise the default is 7 × 24 × 60 × 60 ×
     * 1000 = 604,800,000 ms.
     */
    fun getCachedPaywallWithMaxAge(identifier: String, maxAge: Long? = null): String? {
        return try {
            val cacheConfig = config?.cacheConfig
            val effectiveMaxAge = maxAge ?: cacheConfig?.maxCacheAge ?: (7 * 24 * 60 * 60 * 1000L)

            // Check if cache is expired
            val cachedAt = prefs.getLong("paywall_${identifier}_cached_at", 0)
            // A missing timestamp reads as 0, so now − 0 exceeds any realistic max age and an
            // untracked file reports as expired.
            if (System.currentTimeMillis() - cachedAt > effectiveMaxAge) {
                log("Paywall cache expired: $identifier")
                return null
            }

            val fileName = "${sanitizeFileName(identifier)}.json.gz"
            val file = File(paywallsCacheDir, fileName)

            // Expiry is checked before existence, so an expired entry returns null without
            // touching the disk.
            if (!file.exists()) return null

            // Only the read holds the lock; decompression runs after it is released, and a corrupt
            // GZIP body throws into the catch and returns null.
            val compressed = withFileLock(file) {
                file.readBytes()
            }

            val decompressed = decompressGzip(compressed)
            val jsonData = String(decompressed, Charsets.UTF_8)

            log("Retrieved cached paywall: $identifier (${compressed.size} -> ${jsonData.length} bytes)")
            jsonData
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read cached paywall: $identifier", e)
            null
        }
    }

    /**
     * Unlike the bulk clear, only the one file and its raw-identifier timestamp are removed.
     */
    fun clearPaywallCache(identifier: String) {
        try {
            val fileName = "${sanitizeFileName(identifier)}.json.gz"
            // takeIf skips the delete when the file is already gone; delete's false result is
            // ignored.
            File(paywallsCacheDir, fileName).takeIf { it.exists() }?.delete()
            prefs.edit().remove("paywall_${identifier}_cached_at").apply()
            log("Cleared paywall cache: $identifier")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear paywall cache: $identifier", e)
        }
    }

    /**
     * The directory stays; only its files are deleted.
     */
    override fun clearPaywallCaches() {
        try {
            paywallsCacheDir.listFiles()?.forEach { it.delete() }
            // The inner apply() resolves to Editor.apply on the receiver, which commits the key
            // removals; the outer apply is Kotlin's scope function.
            prefs.edit().apply {
                prefs.all.keys.filter { it.startsWith("paywall_") && it.endsWith("_cached_at") }
                    .forEach { remove(it) }
                apply()
            }
            log("Cleared all paywall caches")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear paywall caches", e)
        }
    }

    // ========== SURVEY CACHE ==========

    /**
     * Cache a survey config JSON blob to disk with GZIP compression.
     */
    override fun cacheSurvey(surveyId: String, json: String) {
        // Same layout as paywalls: a sanitized file name, a raw-ID timestamp key, a locked write,
        // then size enforcement.
        val cacheConfig = config?.cacheConfig
        if (cacheConfig != null && !cacheConfig.enableDiskCache) return

        try {
            val fileName = "${sanitizeFileName(surveyId)}.json.gz"
            val file = File(surveysCacheDir, fileName)

            val compressed = compressGzip(json.toByteArray(Charsets.UTF_8))

            withFileLock(file) {
                file.writeBytes(compressed)
            }

            prefs.edit()
                .putLong("survey_${surveyId}_cached_at", System.currentTimeMillis())
                .apply()

            log("Cached survey: $surveyId (${json.length} -> ${compressed.size} bytes)")
            enforceDiskSizeLimit()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache survey: $surveyId", e)
        }
    }

    /**
     * Retrieve a cached survey config JSON string, or null if expired/missing.
     */
    override fun getCachedSurvey(surveyId: String): String? {
        return try {
            // The default is 1 hour × 24 × 7 = 7 days, the same span as the paywall default.
            val maxAge = config?.cacheConfig?.maxCacheAge ?: SURVEY_WARM_INTERVAL_MS * 24 * 7
            val cachedAt = prefs.getLong("survey_${surveyId}_cached_at", 0)

            if (System.currentTimeMillis() - cachedAt > maxAge) {
                log("Survey cache expired: $surveyId")
                return null
            }

            val fileName = "${sanitizeFileName(surveyId)}.json.gz"
            val file = File(surveysCacheDir, fileName)

            if (!file.exists()) return null

            val compressed = withFileLock(file) {
                file.readBytes()
            }

            val decompressed = decompressGzip(compressed)
            val jsonData = String(decompressed, Charsets.UTF_8)

            log("Retrieved cached survey: $surveyId (${compressed.size} -> ${jsonData.length} bytes)")
            jsonData
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read cached survey: $surveyId", e)
            null
        }
    }

    /**
     * Clear all cached survey data.
     */
    override fun clearSurveyCaches() {
        // Only keys shaped "survey_…_cached_at" are removed; paywall and asset timestamps stay.
        try {
            surveysCacheDir.listFiles()?.forEach { it.delete() }
            prefs.edit().apply {
                prefs.all.keys.filter { it.startsWith("survey_") && it.endsWith("_cached_at") }
                    .forEach { remove(it) }
                apply()
            }
            log("Cleared all survey caches")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear survey caches", e)
        }
    }

    // ========== ASSET CACHE ==========

    override fun cacheAsset(url: String, bytes: ByteArray) {
        // Check if disk caching is enabled
        val cfg = config?.cacheConfig
        // Asset bytes are stored as given, without GZIP.
        if (cfg != null && !cfg.enableDiskCache) return

        try {
            // The first 16 hex characters, 64 bits of the URL's SHA-256, serve as both the file
            // name and the timestamp key.
            val fileName = calculateSha256(url.toByteArray()).take(16)
            val extension = url.substringAfterLast("/").substringAfterLast(".", "bin")
            val file = File(assetsCacheDir, "$fileName.$extension")

            withFileLock(file) {
                file.writeBytes(bytes)
            }

            prefs.edit()
                .putLong("asset_${fileName}_cached_at", System.currentTimeMillis())
                .apply()

            log("Cached asset: $url -> ${file.name}")
            enforceDiskSizeLimit()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache asset: $url", e)
        }
    }

    override fun getCachedAsset(url: String): ByteArray? {
        return try {
            val fileName = calculateSha256(url.toByteArray()).take(16)
            val extension = url.substringAfterLast("/").substringAfterLast(".", "bin")
            val file = File(assetsCacheDir, "$fileName.$extension")

            // Unlike paywalls, existence is checked before expiry.
            if (!file.exists()) return null

            // Check expiration
            val maxAge = config?.cacheConfig?.maxCacheAge ?: (7 * 24 * 60 * 60 * 1000L)
            // A file with no timestamp reads 0 and counts as expired, even though the file exists.
            val cachedAt = prefs.getLong("asset_${fileName}_cached_at", 0)
            if (System.currentTimeMillis() - cachedAt > maxAge) {
                log("Asset cache expired: $url")
                return null
            }

            withFileLock(file) {
                file.readBytes()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read cached asset: $url", e)
            null
        }
    }

    // ========== MANAGEMENT ==========

    override fun clearAll() {
        // Directories are kept and only their files deleted, so the lazy File fields stay valid.
        try {
            // Clear renderer
            rendererCacheDir.listFiles()?.forEach { it.delete() }

            // Clear paywalls
            paywallsCacheDir.listFiles()?.forEach { it.delete() }

            // Clear surveys
            surveysCacheDir.listFiles()?.forEach { it.delete() }

            // Clear assets
            assetsCacheDir.listFiles()?.forEach { it.delete() }

            // Clear metadata
            prefs.edit().clear().apply()

            // Because prefs were cleared, the renderer version and last-check time are gone too,
            // so the next update check runs at once and shouldUpdateRenderer returns true.
            log("Cleared all caches")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear caches", e)
        }
    }

    /**
     * Includes the renderer file, which enforceDiskSizeLimit counts toward the total but never
     * evicts.
     */
    fun getTotalCacheSize(): Long {
        // Single recursive traversal of the entire cache base directory.
        return calculateDirSize(cacheBaseDir)
    }

    /**
     * Calling getCachedRenderer here may hash the renderer file; counts are direct file listings,
     * not metadata entries.
     */
    fun getCacheStats(): CacheStats {
        return CacheStats(
            rendererVersion = getRendererVersion(),
            rendererCached = getCachedRenderer() != null,
            paywallCount = paywallsCacheDir.listFiles()?.size ?: 0,
            surveyCount = surveysCacheDir.listFiles()?.size ?: 0,
            assetCount = assetsCacheDir.listFiles()?.size ?: 0,
            totalSizeBytes = getTotalCacheSize()
        )
    }

    /**
     * Size-weighted LRU eviction across paywall, survey, and asset caches,
     * run when the total cache size exceeds the limit.
     */
    private fun enforceDiskSizeLimit() {
        // Default limit is 50 × 1024 × 1024 = 52,428,800 bytes.
        val maxSize = config?.cacheConfig?.maxCacheSizeBytes ?: (50 * 1024 * 1024L)
        // Measured after the triggering write, so the new file is included.
        var currentSize = getTotalCacheSize()
        // The common case returns after one directory walk.
        if (currentSize <= maxSize) return

        // Collect all file entries from paywall, survey, and asset caches.
        // Renderer cache excluded.
        // lastModified and length are captured once so the sort and the size subtraction use
        // consistent values.
        val allFiles = mutableListOf<Triple<File, Long, Long>>()
        for (dir in listOf(paywallsCacheDir, surveysCacheDir, assetsCacheDir)) {
            dir.listFiles()?.forEach { file ->
                allFiles.add(Triple(file, file.lastModified(), file.length()))
            }
        }

        // Evict the entries with the largest age × size first.
        val now = System.currentTimeMillis()
        // Example: a 10 KB file aged 1 hour scores 10,240 × 3,600,000 ≈ 3.7e10, and a 1 MB file
        // aged 1 minute scores 1,048,576 × 60,000 ≈ 6.3e10, so the larger, newer file goes first.
        allFiles.sortWith(AgeSizeComparator(now))

        // Evict until within the limit, subtracting file sizes directly to avoid
        // re-scanning directories.
        for ((file, _, sizeBytes) in allFiles) {
            // If the renderer alone exceeds the limit, the loop deletes every listed file and
            // still ends above it.
            if (currentSize <= maxSize) break
            // The size is subtracted whether or not the delete succeeds.
            file.delete()
            currentSize -= sizeBytes
            log("Evicted (size-weighted LRU): ${file.name} ($sizeBytes bytes)")
        }

        // Clean up orphaned SharedPreferences metadata keys for deleted files.
        // After eviction, the corresponding *_cached_at keys become stale.
        val remainingPaywallIds = paywallsCacheDir.listFiles()?.map {
            // "home_v2.json.gz" becomes "home_v2.json", then "home_v2", which is the sanitized
            // form the keys are checked against.
            it.nameWithoutExtension.removeSuffix(".json") // strip .gz, the .json remains
        }?.toSet() ?: emptySet()
        val remainingSurveyIds = surveysCacheDir.listFiles()?.map { it.nameWithoutExtension.removeSuffix(".json") }?.toSet() ?: emptySet()
        // Assets use truncated SHA-256 filenames — strip the extension
        val remainingAssetIds = assetsCacheDir.listFiles()?.map {
            it.nameWithoutExtension
        }?.toSet() ?: emptySet()

        val editor = prefs.edit()
        var orphanedKeysRemoved = 0
        // This scans every cached_at key, not just those of the evicted files, so stale entries
        // from earlier runs are removed as well.
        val allCachedAtKeys = prefs.all.keys.filter { it.endsWith("_cached_at") }
        for (key in allCachedAtKeys) {
            // Paywall and survey keys hold raw IDs, so they are sanitized before lookup, making
            // "paywall_home.v2_cached_at" match the file "home_v2".
            val isOrphaned = when {
                key.startsWith("paywall_") -> {
                    val fileId = key.removePrefix("paywall_").removeSuffix("_cached_at")
                    sanitizeFileName(fileId) !in remainingPaywallIds
                }
                key.startsWith("survey_") -> {
                    val fileId = key.removePrefix("survey_").removeSuffix("_cached_at")
                    sanitizeFileName(fileId) !in remainingSurveyIds
                }
                key.startsWith("asset_") -> {
                    // The key holds the 16-character hash, which equals the file's base name.
                    val fileId = key.removePrefix("asset_").removeSuffix("_cached_at")
                    // Match if any remaining file starts with this hash prefix.
                    !remainingAssetIds.any { it.startsWith(fileId) }
                }
                else -> false
            }
            if (isOrphaned) {
                editor.remove(key)
                orphanedKeysRemoved++
            }
        }
        // Skips the editor commit when nothing was removed.
        if (orphanedKeysRemoved > 0) {
            editor.apply()
            log("Removed $orphanedKeysRemoved orphaned metadata keys after LRU eviction")
        }
    }

    // ========== COMPRESSION HELPERS ==========

    private fun compressGzip(data: ByteArray): ByteArray {
        // The inner use closes the GZIP stream, which writes the trailer, before toByteArray runs;
        // reading first would return truncated data.
        return ByteArrayOutputStream().use { baos ->
            GZIPOutputStream(baos).use { gzip ->
                gzip.write(data)
            }
            // Closing a ByteArrayOutputStream has no effect, so its buffer stays readable after
            // use.
            baos.toByteArray()
        }
    }

    /**
     * Reads the whole decompressed body into memory and throws on input that is not valid GZIP.
     */
    private fun decompressGzip(compressed: ByteArray): ByteArray {
        return ByteArrayInputStream(compressed).use { bais ->
            GZIPInputStream(bais).use { gzip ->
                gzip.readBytes()
            }
        }
    }

    // ========== UTILITIES ==========

    private fun sanitizeFileName(name: String): String {
        // Every character outside letters, digits, underscore and hyphen becomes "_", so "a.b/c"
        // maps to "a_b_c" and cannot leave the target directory.
        return name.replace(Regex("[^a-zA-Z0-9_-]"), "_")
    }

    /**
     * A new MessageDigest per call, since instances are not shared across threads here.
     */
    private fun calculateSha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        // Produces 64 lowercase hex characters; "%02x" on a Byte prints negative values as two
        // digits, such as "ff" for −1.
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Recursive, so any nested directories count too; an empty or missing directory sums to 0.
     */
    private fun calculateDirSize(dir: File): Long {
        return dir.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }

    /**
     * Prints only when a config is present and enableLogging is true; errors and warnings
     * elsewhere go straight to Log.
     */
    internal fun log(message: String) {
        if (config?.enableLogging == true) {
            Log.d(TAG, "[SelraTor Caching] $message")
        }
    }

    // ========== DATA CLASSES ==========

    data class CacheStats(
        val rendererVersion: String?,
        val rendererCached: Boolean,
        val paywallCount: Int,
        val surveyCount: Int,
        val assetCount: Int,
        val totalSizeBytes: Long
    )

    /**
     * Built only by parseManifest, so currentVersion, downloadUrl and sha256 are always non-empty
     * and downloadUrl has passed the host allowlist.
     */
    data class RendererManifest(
        val currentVersion: String,
        val downloadUrl: String,
        val sha256: String,
        val sizeBytes: Long,
        val forceUpdate: Boolean
    )
}
