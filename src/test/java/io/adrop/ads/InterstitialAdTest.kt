/*
 * Tests AdropInterstitialAd from load to dismissal. loadAndShow is the shared path: it loads the
 * unit and finishes the page of the InterstitialView kept under the ad's webViewKey. It then shows
 * the ad and builds the full-screen activity from the intent the host started, expecting received,
 * presented and impression in that order. The tests then cover a click and close through the
 * page's JavaScript bridge, the 30-second lock on the back button, and failures of an early show
 * or a missing unit.
 */
package io.adrop.ads

import android.app.Activity
import android.content.Context
import app.ads.WebViewAdRenderer
import app.ads.ui.InterstitialView
import app.webview.AdWebViews
import io.adrop.ads.interstitial.AdropInterstitialAd
import io.adrop.ads.interstitial.AdropInterstitialAdActivity
import io.adrop.ads.interstitial.AdropInterstitialAdListener
import io.adrop.ads.model.AdropErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class InterstitialAdTest : AdTestBase() {
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ad = interstitial("INTERSTITIAL_UNIT")

    private fun interstitial(unitId: String) = AdropInterstitialAd(host, unitId).apply {
        interstitialAdListener = object : AdropInterstitialAdListener {
            override fun onAdReceived(ad: AdropInterstitialAd) { calls += "received" }
            override fun onAdFailedToReceive(ad: AdropInterstitialAd, errorCode: AdropErrorCode) { calls += "failed $errorCode" }
            override fun onAdImpression(ad: AdropInterstitialAd) { calls += "impression" }
            override fun onAdClicked(ad: AdropInterstitialAd) { calls += "clicked" }
            override fun onAdDidPresentFullScreen(ad: AdropInterstitialAd) { calls += "presented" }
            override fun onAdDidDismissFullScreen(ad: AdropInterstitialAd) { calls += "dismissed" }
            override fun onAdFailedToShowFullScreen(ad: AdropInterstitialAd, errorCode: AdropErrorCode) { calls += "show failed $errorCode" }
        }
    }

    /** Loads the unit's ad, finishing its page as the WebView would, and shows it. */
    private fun loadAndShow(): Pair<ActivityController<AdropInterstitialAdActivity>, InterstitialView> {
        ad.load()
        // The view appears under the ad's webViewKey only after the ad has been fetched, so the
        // test waits for it.
        await { AdWebViews.webViews["wv-interstitial-1"] != null }
        val view = AdWebViews.webViews["wv-interstitial-1"] as InterstitialView
        // Finishing the page is what makes the ad loaded: PreloadTask's callback then stores
        // adData and reports AD_LOAD, which the test sees as received.
        shadowOf(view).webViewClient.onPageFinished(view, "https://sdk.example")
        await { calls.isNotEmpty() }
        assertEquals(listOf("received"), calls)
        assertTrue(ad.isLoaded())
        ad.show(host)
        val controller = Robolectric.buildActivity(AdropInterstitialAdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // The activity hosts the very view that was preloaded, not a new one.
        assertSame(view, controller.get().container!!.getChildAt(0))
        await { calls.size == 3 && events("AD_IMPR").isNotEmpty() }
        assertEquals(listOf("received", "presented", "impression"), calls)
        assertEquals(listOf("tx-interstitial-1@INTERSTITIAL_UNIT"), events("AD_IMPR"))
        return controller to view
    }

    @Test
    fun pageOpensUrlAndCloses() {
        val (controller, view) = loadAndShow()
        val bridge = shadowOf(view).getJavascriptInterface(WebViewAdRenderer.BRIDGE) as WebViewAdRenderer
        bridge.open("https://advertiser.example/interstitial")
        await { calls.size == 4 && events("AD_CLICK").isNotEmpty() }
        assertEquals("clicked", calls[3])
        assertEquals("https://advertiser.example/interstitial", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(listOf("tx-interstitial-1@INTERSTITIAL_UNIT"), events("AD_CLICK"))
        bridge.close()
        await { calls.size == 5 }
        assertEquals("dismissed", calls[4])
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun backClosesOnlyAfter30Seconds() {
        val (controller, _) = loadAndShow()
        // A second show of the ad already on screen fails with AD_SHOWN and leaves the activity
        // open.
        ad.show(host)
        await { calls.size == 4 }
        assertEquals("show failed ERROR_CODE_AD_SHOWN", calls[3])
        val activity = controller.get()
        // Back is ignored until 30 seconds have passed since the activity's stored foreground
        // time. Moving that time 30 000 ms into the past makes the next back finish the activity
        // and dismiss the ad.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putLong("interstitial_activity_foreground", System.currentTimeMillis() - 30_000).commit()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        await { calls.size == 5 }
        assertEquals("dismissed", calls[4])
    }

    @Test
    fun showBeforeLoadAndLoadWithoutUnitFail() {
        // Calling show before any load fails with AD_EMPTY, and loading with an empty unit id
        // fails with INVALID_UNIT. Both failures arrive through the listener.
        ad.show(host)
        interstitial("").load()
        await { calls.size == 2 }
        assertEquals(listOf("show failed ERROR_CODE_AD_EMPTY", "failed ERROR_CODE_INVALID_UNIT"), calls)
    }
}
