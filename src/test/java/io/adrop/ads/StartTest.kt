/*
 * Checks startup: the container's config carries the app key, the server URL and a non-empty
 * install id that is stored and read back by a fresh config, while a changed stored app key yields
 * a different id; with the container cleared, loading an ad fails with ERROR_CODE_INITIALIZE.
 */
package io.adrop.ads

import ads.di.ServiceContainer
import config.ServiceConfig
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AdTestBase() {
    @Test
    fun startReadsAppKeyAndKeepsInstallId() {
        val config = ServiceContainer.get().config
        assertEquals("example-app-key", config.appKey)
        assertEquals("http://127.0.0.1:18080/graphql", config.serverUrl)
        assertTrue(config.uid.isNotEmpty())
        assertEquals(config.uid, config.storage.getUid())
        assertEquals(config.uid, ServiceConfig(app).uid)

        config.storage.setAppKey("another-app-key")
        // The id depends on the stored app key.
        assertNotEquals(config.uid, ServiceConfig(app).uid)
    }

    @Test
    fun loadBeforeStartReportsInitialize() {
        // Clearing the container stands for start never having been called.
        ServiceContainer.instance = null
        val ad = AdropNativeAd(app, "NATIVE_UNIT")
        ad.listener = object : AdropNativeAdListener {
            override fun onAdReceived(ad: AdropNativeAd) { calls += "received" }
            override fun onAdFailedToReceive(ad: AdropNativeAd, errorCode: AdropErrorCode) { calls += "failed $errorCode" }
            override fun onAdClick(ad: AdropNativeAd) { calls += "click" }
        }
        ad.load()
        await { calls.isNotEmpty() }
        assertEquals(listOf("failed ERROR_CODE_INITIALIZE"), calls)
    }
}
