/*
 * Downloads the renderer named by a manifest, checks the bytes look like a renderer by searching
 * for marker substrings, and only then passes them to cacheRenderer with the manifest's version
 * and hash. The result is true only when cacheRenderer succeeds. Any download, validation or
 * caching failure is logged and yields false.
 */
package io.selrator.caching

import android.util.Log

import io.selrator.managers.ApiClient

internal suspend fun SelraTorCaching.fetchValidatedRenderer(
    net: ApiClient,
    manifest: SelraTorCaching.RendererManifest
): Boolean {
    val downloaded = try {
        net.downloadBytes(manifest.downloadUrl, SelraTorCaching.MAX_RENDERER_SIZE_BYTES)
    } catch (e: Exception) {
        Log.e(SelraTorCaching.TAG, "Failed to download renderer", e)
        // Returning here means the validation and caching steps below never run without downloaded
        // bytes.
        return false
    }

    return try {
        Log.d(SelraTorCaching.TAG, "[BD-CACHE] Downloaded ${downloaded.size} bytes from ${manifest.downloadUrl}")

        val contentStr = String(downloaded, Charsets.UTF_8)
        val hasPaywallRoot = contentStr.contains("paywall-root")
        val hasBridge = contentStr.contains("paywallBridge") || contentStr.contains("loadPaywallData")
        // Both checks must hold: content with "paywall-root" and "loadPaywallData" passes, while
        // content with only "paywall-root" fails.
        if (!hasPaywallRoot || !hasBridge) {
            Log.e(SelraTorCaching.TAG, "[BD-CACHE] Downloaded content is NOT a valid renderer!")
            Log.e(SelraTorCaching.TAG, "[BD-CACHE] hasPaywallRoot=$hasPaywallRoot, hasBridge=$hasBridge")
            Log.e(SelraTorCaching.TAG, "[BD-CACHE] Content (first 500 chars): ${contentStr.take(500)}")
            false
        } else {
            Log.d(SelraTorCaching.TAG, "[BD-CACHE] Content validated as unified renderer")

            // The Boolean from cacheRenderer becomes this function's return value.
            val ok = cacheRenderer(downloaded, manifest.currentVersion, manifest.sha256)
            if (ok) {
                log("Successfully updated renderer to v${manifest.currentVersion}")
            } else {
                log("Failed to cache renderer - verification failed")
            }
            ok
        }
    } catch (e: Exception) {
        Log.e(SelraTorCaching.TAG, "Failed to download renderer", e)
        false
    }
}
