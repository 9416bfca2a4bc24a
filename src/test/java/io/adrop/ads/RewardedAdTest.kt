/*
 * Drives a rewarded ad from load to dismissal under Robolectric and checks its listener callbacks,
 * reward callback and reported events. loadAndShow loads the unit, finishes the ad page by hand,
 * shows the ad, builds the full-screen activity from the intent the host started, and then hands
 * that activity and its JavaScript bridge to the test body, which waits on calls or events for
 * results.
 */
package io.adrop.ads

import android.app.Activity
import android.os.Bundle
import app.ads.RewardedPlayerListener
import app.ads.RewardedWebView
import app.ads.WebViewAdRenderer
import app.webview.AdWebViews
import com.google.android.exoplayer2.Player
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.rewardedAd.AdropRewardedAd
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity
import io.adrop.ads.rewardedAd.AdropRewardedAdListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.AdPlayerViews

class RewardedAdTest : AdTestBase() {
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val rewards = mutableListOf<Pair<Int, Int>>()

    /**
     * Each callback adds one string to calls so tests can assert their order; failures carry the
     * error code name, e.g. "failed ERROR_CODE_AD_LOADING".
     */
    private fun rewarded(unitId: String) = AdropRewardedAd(host, unitId).apply {
        rewardedAdListener = object : AdropRewardedAdListener {
            override fun onAdReceived(ad: AdropRewardedAd) { calls += "received" }
            override fun onAdFailedToReceive(ad: AdropRewardedAd, errorCode: AdropErrorCode) { calls += "failed $errorCode" }
            override fun onAdImpression(ad: AdropRewardedAd) { calls += "impression" }
            override fun onAdClicked(ad: AdropRewardedAd) { calls += "clicked" }
            override fun onAdDidPresentFullScreen(ad: AdropRewardedAd) { calls += "presented" }
            override fun onAdDidDismissFullScreen(ad: AdropRewardedAd) { calls += "dismissed" }
            override fun onAdFailedToShowFullScreen(ad: AdropRewardedAd, errorCode: AdropErrorCode) { calls += "show failed $errorCode" }
        }
    }

    /** Loads the unit's ad, finishing its page as the WebView would, shows it and runs [inActivity]. */
    private fun loadAndShow(inActivity: (AdropRewardedAdActivity, WebViewAdRenderer) -> Unit) {
        val ad = rewarded("REWARDED_UNIT")
        ad.load()
        // The WebView is created asynchronously and keyed by transaction id, so wait until it is
        // registered before casting it.
        await { AdWebViews.webViews["tx-rewarded-1"] != null }
        val view = AdWebViews.webViews["tx-rewarded-1"] as RewardedWebView
        // Robolectric loads no pages, so the page-finished callback is invoked directly; only
        // after it is the first callback awaited and isLoaded checked.
        shadowOf(view).webViewClient.onPageFinished(view, "https://sdk.example")
        await { calls.isNotEmpty() }
        assertTrue(ad.isLoaded)
        ad.show(host) { type, amount -> rewards += type to amount }
        // show starts the activity through the host; that intent is taken from the host's shadow
        // to build the real activity, closed when the block ends.
        Robolectric.buildActivity(AdropRewardedAdActivity::class.java, shadowOf(host).nextStartedActivity).setup().use {
            val activity = it.get()
            val player = AdPlayerViews.playerViews["tx-rewarded-1"]!!
            // The container must hold exactly the player view and then the ad WebView, in that
            // child order.
            assertEquals(listOf(player, view), (0 until activity.container!!.childCount).map(activity.container!!::getChildAt))
            // Received is already recorded; presented and impression follow, and the impression is
            // also reported as an AD_IMPR event.
            await { calls.size == 3 && events("AD_IMPR").isNotEmpty() }
            assertEquals(listOf("received", "presented", "impression"), calls)
            assertEquals(listOf("tx-rewarded-1@REWARDED_UNIT"), events("AD_IMPR"))
            inActivity(activity, shadowOf(view).getJavascriptInterface(WebViewAdRenderer.BRIDGE) as WebViewAdRenderer)
            AdPlayerViews.release("tx-rewarded-1")
        }
    }

    @Test
    fun pageRewardsOpensMutesAndCloses() = loadAndShow { activity, bridge ->
        val player = AdPlayerViews.playerViews["tx-rewarded-1"]!!.player!!
        // A non-default level, so unmuting is seen to restore the earlier volume rather than a
        // fixed one.
        player.volume = 0.5f
        bridge.reward(1, 10)
        bridge.mute(true)
        await { rewards.isNotEmpty() }
        assertEquals(listOf(1 to 10), rewards)
        assertEquals(0f, player.volume)
        bridge.mute(false)
        bridge.open("https://advertiser.example/rewarded")
        await { calls.size == 4 && events("AD_CLICK").isNotEmpty() }
        assertEquals(0.5f, player.volume)
        assertEquals("clicked", calls[3])
        // The link's intent is read from the application, not from the host activity.
        assertEquals("https://advertiser.example/rewarded", shadowOf(app).nextStartedActivity.dataString)
        bridge.close()
        await { calls.size == 5 }
        assertEquals("dismissed", calls[4])
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesOnlyOnceTheVideoHasCompleted() = loadAndShow { activity, _ ->
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // Reports the video's end state as the player would, after which back is allowed to close
        // the activity.
        RewardedPlayerListener(activity).onPlaybackStateChanged(Player.STATE_ENDED)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        await { calls.size == 4 }
        assertEquals("dismissed", calls[3])
    }

    @Test
    fun loadAndShowFailures() {
        rewarded("").load()
        val ad = rewarded("REWARDED_UNIT")
        // Showing before any load fails with AD_EMPTY through the show-failure callback, not the
        // receive one.
        ad.show(host) { _, _ -> }
        ad.load()
        // A second load while the first is still pending fails with AD_LOADING.
        ad.load()
        await { calls.size == 3 }
        assertEquals(listOf("failed ERROR_CODE_INVALID_UNIT", "show failed ERROR_CODE_AD_EMPTY", "failed ERROR_CODE_AD_LOADING"), calls)
        // the activity's report that it failed to show the ad
        ad.adropRewardedAdImpl!!.send(1001, Bundle().apply { putInt("adrop_rewarded_action", 3004) })
        await { calls.size == 4 }
        assertEquals("show failed ERROR_CODE_INTERNAL", calls[3])
    }
}
