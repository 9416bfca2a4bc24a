/*
 * Runs AdropBanner against the test server and records listener calls in calls. A loaded banner
 * renders its template inside the config tag, and a link tap gives a click call, an AD_CLICK event
 * and an opened URL. Failed loads give their error codes yet still send AD_TRY. An impression
 * needs more than half the banner on screen, and layout passes share one visibility loop.
 */
package io.adrop.ads

import ads.di.ServiceContainer
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import app.imageloader.AdVisibilityListener
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.banner.AdropBannerListener
import io.adrop.ads.model.AdropErrorCode
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BannerTest : AdTestBase() {
    private fun banner(unitId: String) = AdropBanner(app, unitId).apply {
        listener = object : AdropBannerListener {
            override fun onAdReceived(banner: AdropBanner) { calls += "received" }
            override fun onAdFailedToReceive(banner: AdropBanner, errorCode: AdropErrorCode) { calls += "failed $errorCode" }
            override fun onAdClicked(banner: AdropBanner) { calls += "clicked" }
        }
    }

    @Test
    fun loadRendersTemplateAndCountsClick() {
        val config = ServiceContainer.get().config
        // Marks the config as just updated, so the tag compared below is the one already stored.
        config.setUpdatedAt(System.currentTimeMillis())
        val banner = banner("BANNER_UNIT")
        banner.load()
        await { shadowOf(banner.host).lastLoadDataWithBaseURL != null }
        assertEquals(listOf("received"), calls)
        val template = "<a href='https://advertiser.example/banner'>Banner ad</a>"
        // The rendered page is the config tag with its macro replaced by the ad's template.
        assertEquals(config.tag.replace(config.macro, template), shadowOf(banner.host).lastLoadDataWithBaseURL.data)

        // Simulates the WebView navigating to the ad's link. The banner treats this as a click and
        // opens the link with an ACTION_VIEW intent.
        shadowOf(banner.host).webViewClient.shouldOverrideUrlLoading(banner.host, "https://advertiser.example/banner")
        await { events("AD_CLICK").isNotEmpty() && calls.size == 2 }
        assertEquals(listOf("received", "clicked"), calls)
        // Event ids are joined with @: an id of the ad first, then the unit id.
        assertEquals(listOf("banner-ad-1@BANNER_UNIT"), events("AD_CLICK"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://advertiser.example/banner", opened.dataString)
    }

    @Test
    fun loadFailuresAndTryEvents() {
        val config = ServiceContainer.get().config
        config.setUpdatedAt(System.currentTimeMillis())
        banner("NO_SUCH_UNIT").load()
        await { calls.isNotEmpty() }
        // From here on the library runs in production mode with the config disabled. The next
        // banner fails with AD_INACTIVE, and the public test unit fails with no fill.
        Adrop.initialize(app, true)
        config.setEnabled(false)
        banner("BANNER_UNIT").load()
        await { calls.size == 2 }
        banner("PUBLIC_TEST_UNIT_ID_BANNER").load()
        await { calls.size == 3 && events("AD_TRY").size == 3 }
        assertEquals(listOf("failed ERROR_CODE_AD_NO_FILL", "failed ERROR_CODE_AD_INACTIVE", "failed ERROR_CODE_AD_NO_FILL"), calls)
        // AD_TRY is sent for every attempt, failed or not, as the label AD_TRY joined with the
        // unit id.
        assertEquals(setOf("AD_TRY@NO_SUCH_UNIT", "AD_TRY@BANNER_UNIT", "AD_TRY@PUBLIC_TEST_UNIT_ID_BANNER"), events("AD_TRY").toSet())
    }

    @Test
    fun impressionOnceWhenMoreThanHalfVisible() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val half = banner("BANNER_UNIT")
        val most = banner("BANNER_UNIT")
        // Each banner is 200 high. A 100-high clip shows exactly half of it and a 110-high clip
        // shows 55 percent, so only the second crosses the more-than-half threshold.
        for ((banner, clipHeight) in listOf(half to 100, most to 110)) {
            val clip = FrameLayout(activity)
            clip.addView(banner, FrameLayout.LayoutParams(200, 200))
            activity.setContentView(clip, FrameLayout.LayoutParams(200, clipHeight))
            banner.load()
            await { calls.size == 1 }
            // Robolectric's WebView ignores layout; on a device it fills the banner
            banner.host.apply { right = 200; bottom = 200 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            calls.clear()
            if (banner === half) assertEquals(emptyList<String>(), events("AD_IMPR"))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { events("AD_IMPR").isNotEmpty() }
        assertEquals(listOf("banner-ad-1@BANNER_UNIT"), events("AD_IMPR"))
    }

    @Test
    fun layoutPassesShareOneVisibilityLoop() {
        val view = FrameLayout(app)
        var checks = 0
        ServiceContainer.get().analyticsLazy.value.startWatching(view, object : AdVisibilityListener {
            override fun checkVisibility() = Unit
            override fun onViewDetached() = Unit
            override fun onInvisible() { checks++ }
        })
        repeat(3) { view.viewTreeObserver.dispatchOnGlobalLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        checks = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // If each of the three layout passes started its own loop, the count would be 15. Five
        // checks in one second means a single loop, checking the invisible view about every 200
        // ms.
        assertEquals(5, checks)
    }
}
