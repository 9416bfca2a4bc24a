/*
 * Tests the network layer. A banner load fetches again a config that is 31 minutes old and saves
 * it. Events carry their two ids joined by @ plus the app key. A failed config fetch leaves the
 * stored config as it was. An empty app_keys list makes queryInitialization answer null, true,
 * null. Each operation's id is the SHA-256 of its document.
 */
package io.adrop.ads

import ads.di.ServiceContainer
import ads.graphql.MutationCall
import ads.graphql.QueryCall
import ads.graphql.RequestAdQuery
import app.api.AdropResponse
import app.imageloader.AppUtils
import com.apollographql.apollo3.api.Optional
import config.ConfigFetcher
import input.AdRequestInput
import input.MutationInput
import input.QueryInput
import io.adrop.ads.banner.AdropBanner
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import model.AdEvent
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkTest : AdTestBase() {
    private val config get() = ServiceContainer.get().config

    @Test
    fun oldConfigIsRefreshedOnLoad() {
        // The config is 31 minutes old, and the test expects a load to fetch it again, moving
        // updatedAt forward.
        config.setUpdatedAt(System.currentTimeMillis() - 31 * 60_000L)
        config.setEnabled(false)
        val before = config.updatedAt
        AdropBanner(app, "BANNER_UNIT").load()
        await { config.updatedAt > before }
        assertEquals("<html><body class='adrop-banner'>{{ad}}</body></html>", config.tag)
        assertEquals("{{ad}}", config.macro)
        assertTrue(config.enabled)
        val prefs = config.storage
        // The fetched tag, macro, enabled flag and time are also written to the config's storage.
        assertEquals(listOf(config.tag, config.macro, true, config.updatedAt), listOf(prefs.getDisplayTag(), prefs.getDisplayTagMacro(), prefs.isActive(), prefs.getLastConfigAt()))
    }

    @Test
    fun eventIsSentWithJoinedIds() = runBlocking {
        assertTrue(ServiceContainer.get().adRepository.sendEvent(AdEvent.AD_CLICK, "blur", "hash"))
        val event = server.events.single()
        assertEquals(listOf("AD_CLICK", "blur@hash", "example-app-key"), listOf("eventType", "blurHash", "adropAppId").map(event::getString))
    }

    @Test
    fun failuresKeepConfigAndFlagUnknownAuthId() {
        val tag = config.tag
        val updatedAt = config.updatedAt
        // Without a config entry on the server, fetch changes neither the tag nor its time.
        server.data.remove("config")
        runBlocking { ConfigFetcher(ServiceContainer.get(), config).fetch() }
        assertEquals(listOf(tag, updatedAt), listOf(config.tag, config.updatedAt))

        server.data.put("app_keys", JSONArray())
        runTest {
            assertEquals(AdropResponse(null, true, null), ServiceContainer.get().adRepository.queryInitialization("BANNER_UNIT"))
        }
        assertEquals(listOf(tag, updatedAt), listOf(config.tag, config.updatedAt))
    }

    @Test
    fun operationIdsAreTheirDocumentsHash() {
        val operations = listOf(
            RequestAdQuery(AdRequestInput("app")),
            QueryCall(QueryInput("app", "uid", "device")),
            MutationCall(Optional.present(MutationInput("app", "AD_TRY", timeMillis = 0))),
        )
        // Each operation's id must equal AppUtils.sha256 of its document text.
        operations.forEach { assertEquals(AppUtils.sha256(it.document()), it.id()) }
    }
}
