/*
 * Does what the SDK's caller does with the caching module, against the stubs/ backend, which it
 * starts: mvn -q -Pexample test. Robolectric is the Android host; the module's log lines go to
 * standard output. It asserts nothing.
 */
package io.selrator.caching

import io.selrator.core.SelraTorConfig
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CachingExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val api = StubBackend.client()
        val caching = SelraTorCaching(RuntimeEnvironment.getApplication())
        caching.configure(SelraTorConfig(enableLogging = true))
        caching.setNetworkClient(api)

        caching.checkForRendererUpdateAsync("example-key")
        caching.warmSurveyCacheAsync("example-key")
        val surveyIds = JSONObject(api.edgeFunctionPost("bdsurvey-manifest", JSONObject()))
            .getJSONArray("survey_ids").let { ids -> List(ids.length()) { ids.getString(it) } }
        waitFor { caching.getRendererVersion() != null && surveyIds.all { caching.getCachedSurvey(it) != null } }

        println("Renderer v${caching.getRendererVersion()}: ${caching.getCachedRenderer()}")
        surveyIds.forEach { println("Survey $it: ${caching.getCachedSurvey(it)}") }

        caching.cachePaywall("home", """{"title":"Go Pro","price":"4.99"}""")
        println("Paywall home: ${caching.getCachedPaywall("home")} (${caching.getCachedPaywallAgeMs("home")} ms old)")
        val logoUrl = "https://cdn.selrator.io/assets/logo.png"
        caching.cacheAsset(logoUrl, ByteArray(256) { it.toByte() })
        println("Asset $logoUrl: ${caching.getCachedAsset(logoUrl)?.size} bytes")

        println(caching.getCacheStats())
    }
}
