package io.adrop.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubAdServer

/**
 * Runs ExampleActivity under Robolectric, the device's stand-in, against the stand-in ad server
 * (README: how to run it). Robolectric's WebView loads no page, so the host finishes the native
 * ad's page load as a device's WebView would.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val server = StubAdServer.start()
        Robolectric.buildActivity(ExampleActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // This shadows the native ad's WebView and records the last loadDataWithBaseURL call.
            val page = shadowOf(activity.nativeAd.adController)
            var pageFinished = false
            // The loop allows up to 2000 rounds, each idling the main looper and then sleeping 5
            // ms, which is about 10 s before giving up.
            repeat(2000) {
                shadowOf(Looper.getMainLooper()).idle()
                if (!pageFinished && page.lastLoadDataWithBaseURL != null) {
                    // onPageFinished is called once, by hand, as soon as the page has been given
                    // its data.
                    page.webViewClient.onPageFinished(activity.nativeAd.adController, page.lastLoadDataWithBaseURL.baseUrl)
                    pageFinished = true
                }
                // Two printed lines end the wait.
                if (activity.printed.size >= 2) return@use
                Thread.sleep(5)
            }
            error("the ads did not answer: ${activity.printed}")
        }
        server.stop()
    }
}
