/*
 * The SDK settings the caching module reads. With no cacheConfig, every CacheConfig default applies.
 */
package io.selrator.core

data class SelraTorConfig(
    val enableLogging: Boolean = false,
    val cacheConfig: CacheConfig? = null
)

/**
 * Times are in milliseconds; a rendererVersionPin stops every background renderer check.
 */
data class CacheConfig(
    val maxCacheAge: Long = 7 * 24 * 60 * 60 * 1000L,
    val enableDiskCache: Boolean = true,
    val rendererAutoUpdate: Boolean = true,
    val rendererVersionPin: String? = null,
    val rendererCheckInterval: Long = 24 * 60 * 60 * 1000L,
    val maxCacheSizeBytes: Long = 50 * 1024 * 1024L
)
