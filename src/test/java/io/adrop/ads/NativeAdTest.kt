/*
 * Tests AdropNativeAd. A load reports received only after its adController page has loaded, and
 * then its texts and URLs are readable. A load while loading or after loading fails. A page left
 * unfinished for 5 seconds fails, and so does an ad of another status. A bound AdropNativeAdView
 * shows the fields and icon, counts clicks only inside a view, and sends one impression even when
 * shown before the ad arrived.
 */
package io.adrop.ads

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.nativeAd.AdropMediaView
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdListener
import io.adrop.ads.nativeAd.AdropNativeAdView
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NativeAdTest : AdTestBase() {
    /**
     * Setting pageLoads to false leaves the page callbacks off, so the test can drive or withhold
     * them itself.
     */
    private fun nativeAd(unitId: String, pageLoads: Boolean = true) = AdropNativeAd(app, unitId).apply {
        listener = object : AdropNativeAdListener {
            override fun onAdReceived(ad: AdropNativeAd) { calls += "received" }
            override fun onAdFailedToReceive(ad: AdropNativeAd, errorCode: AdropErrorCode) { calls += "failed $errorCode" }
            override fun onAdClick(ad: AdropNativeAd) { calls += "click" }
        }
        // the WebView's part: the ad page loads and finishes
        if (pageLoads) shadowOf(adController).performSuccessfulPageLoadClientCallbacks()
    }

    @Test
    fun loadGivesFieldsOnceThePageHasLoaded() {
        val ad = nativeAd("NATIVE_UNIT")
        ad.load()
        // The second load comes while the first is still running, so it fails with AD_LOADING, and
        // that failure is recorded before the first load's received.
        ad.load()
        await { calls.size == 2 }
        assertEquals(listOf("failed ERROR_CODE_AD_LOADING", "received"), calls)
        assertEquals("Headline", ad.getHeadline())
        assertEquals("Body text", ad.getBody())
        assertEquals("Advertiser", ad.getAdvertiser())
        assertEquals("Install", ad.getCallToAction())
        assertEquals("http://127.0.0.1:18081/icon.png", ad.getIcon())
        assertEquals("https://advertiser.example/native", ad.getDestinationURL())
        // Loading an ad that has already loaded fails with AD_LOAD_DUPLICATED.
        ad.load()
        await { calls.size == 3 }
        assertEquals("failed ERROR_CODE_AD_LOAD_DUPLICATED", calls[2])
    }

    @Test
    fun pageTimeoutAndOtherStatusFail() {
        val slow = nativeAd("NATIVE_UNIT", pageLoads = false)
        slow.load()
        await { shadowOf(slow.adController).lastLoadDataWithBaseURL != null }
        // The load fails with NETWORK once the started page stays unfinished for 5 seconds. At 4.9
        // s nothing has been reported, and 0.2 s later, at 5.1 s, the failure arrives.
        shadowOf(slow.adController).webViewClient.onPageStarted(slow.adController, "https://sdk.example", null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(emptyList<String>(), calls)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("failed ERROR_CODE_NETWORK"), calls)

        nativeAd("NATIVE_STATUS_2").load()
        await { calls.size == 2 }
        assertEquals("failed ERROR_CODE_AD_NO_FILL", calls[1])
    }

    @Test
    fun boundViewShowsAdAndCountsClickAndImpression() {
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
        // A local HTTP server answers the icon URL that getIcon returns, so the bound ImageView
        // can download a real image.
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 18081), 0).apply {
            createContext("/icon.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
            start()
        }
        val ad = nativeAd("NATIVE_UNIT")
        ad.load()
        await { calls.isNotEmpty() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val headline = TextView(activity)
        val body = TextView(activity)
        val advertiser = TextView(activity)
        val callToAction = TextView(activity)
        val icon = ImageView(activity)
        val media = AdropMediaView(activity)
        val view = AdropNativeAdView(activity, null)
        listOf(headline, body, advertiser, callToAction, icon, media).forEach(view::addView)
        view.setHeadLineView(headline)
        view.setBodyView(body)
        view.setAdvertiserView(advertiser)
        view.setCallToActionView(callToAction)
        view.setIconView(icon)
        view.setMediaView(media)
        activity.setContentView(view)
        // Binding copies the four texts into their views and puts adController inside the media
        // view.
        view.setNativeAd(ad)
        assertEquals(listOf("Headline", "Body text", "Advertiser", "Install"), listOf(headline, body, advertiser, callToAction).map { it.text.toString() })
        assertSame(ad.adController, media.getChildAt(0))
        await { icon.drawable is BitmapDrawable }
        images.stop(0)

        // The headline gets bounds of 100 by 20, so touches can be tested against them. An
        // ACTION_UP at x 150 lies outside and opens nothing, while one at x 50 lies inside and
        // counts a click.
        headline.layout(0, 0, 100, 20)
        headline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150f, 10f, 0))
        assertEquals(null, shadowOf(app).nextStartedActivity)
        headline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50f, 10f, 0))
        await { calls.size == 2 && events("AD_CLICK").isNotEmpty() && events("AD_IMPR").isNotEmpty() }
        assertEquals("click", calls[1])
        assertEquals("https://advertiser.example/native", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(listOf("native-ad-1@NATIVE_UNIT"), events("AD_CLICK"))
        // A further second of idling sends no second impression and makes no new listener call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("native-ad-1@NATIVE_UNIT"), events("AD_IMPR"))
        assertTrue(calls.size == 2)
    }

    @Test
    fun viewShownBeforeTheAdArrivesCountsItsImpression() {
        val ad = nativeAd("NATIVE_UNIT")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AdropNativeAdView(activity, null)
        activity.setContentView(view)
        // The view is bound and shown a second before the ad loads, and the impression is still
        // sent once the ad arrives.
        view.setNativeAd(ad)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ad.load()
        await { calls.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { events("AD_IMPR").isNotEmpty() }
        assertEquals(listOf("native-ad-1@NATIVE_UNIT"), events("AD_IMPR"))
    }
}
