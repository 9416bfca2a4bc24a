/*
 * Builds one screen with a banner ad above a native ad view and loads both. Each listener callback
 * goes through print. The native listener also hands the received ad to the AdropNativeAdView,
 * whose headline TextView and AdropMediaView are registered on it beforehand. ExampleHost drives
 * this activity and stops waiting once printed holds two lines.
 */
package io.adrop.example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import io.adrop.ads.Adrop
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.banner.AdropBannerListener
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.nativeAd.AdropMediaView
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdListener
import io.adrop.ads.nativeAd.AdropNativeAdView

/** An app's screen with a banner and a native ad; each listener call is printed. */
class ExampleActivity : Activity() {
    /**
     * Every listener line, in arrival order; ExampleHost reads its size and its contents.
     */
    val printed = mutableListOf<String>()
    /**
     * Assigned in onCreate, so it must not be read before onCreate has run; ExampleHost reaches
     * its adController through it.
     */
    lateinit var nativeAd: AdropNativeAd

    private fun print(line: String) {
        printed += line
        println(line)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Adrop.initialize(application, production = false)

        val banner = AdropBanner(this, "BANNER_UNIT")
        banner.listener = object : AdropBannerListener {
            override fun onAdReceived(banner: AdropBanner) = print("banner onAdReceived")
            override fun onAdFailedToReceive(banner: AdropBanner, errorCode: AdropErrorCode) = print("banner onAdFailedToReceive $errorCode")
            override fun onAdClicked(banner: AdropBanner) = print("banner onAdClicked")
        }

        val headline = TextView(this)
        val media = AdropMediaView(this)
        val nativeAdView = AdropNativeAdView(this, null).apply {
            addView(LinearLayout(context).apply { addView(headline); addView(media) })
            setHeadLineView(headline)
            setMediaView(media)
        }
        nativeAd = AdropNativeAd(this, "NATIVE_UNIT")
        nativeAd.listener = object : AdropNativeAdListener {
            override fun onAdReceived(ad: AdropNativeAd) {
                print("native onAdReceived: ${ad.getHeadline()}")
                // Fills the view that was built before the load, so the ad appears once it
                // arrives.
                nativeAdView.setNativeAd(ad)
            }
            override fun onAdFailedToReceive(ad: AdropNativeAd, errorCode: AdropErrorCode) = print("native onAdFailedToReceive $errorCode")
            override fun onAdClick(ad: AdropNativeAd) = print("native onAdClick")
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 150 is in pixels, since LayoutParams takes raw pixel sizes.
            addView(banner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150))
            addView(nativeAdView)
        })
        // Both loads start only after the listeners are set and the views are placed in the
        // content view.
        banner.load()
        nativeAd.load()
    }
}
