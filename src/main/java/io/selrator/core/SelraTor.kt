/*
 * The SDK's entry point, as far as this module sees it: the contract it holds its cache manager to.
 */
package io.selrator.core

import io.selrator.managers.ApiClient
import java.io.File

object SelraTor {
    /**
     * What the SDK calls on its cache module beyond the SelraTorModule lifecycle.
     */
    interface CacheManagerInterface {
        fun setNetworkClient(client: ApiClient)
        fun updateCacheConfig(cacheConfig: CacheConfig)
        fun getCachedRenderer(): File?
        fun checkForRendererUpdateAsync(apiKey: String)
        fun warmSurveyCacheAsync(apiKey: String)
        fun cachePaywall(identifier: String, jsonData: String)
        fun getCachedPaywall(identifier: String): String?
        fun getCachedPaywallAgeMs(identifier: String): Long?
        fun clearPaywallCaches()
        fun cacheSurvey(surveyId: String, json: String)
        fun getCachedSurvey(surveyId: String): String?
        fun clearSurveyCaches()
        fun cacheAsset(url: String, bytes: ByteArray)
        fun getCachedAsset(url: String): ByteArray?
        fun clearAll()
    }
}
